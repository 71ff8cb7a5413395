/*
 * Runs as a started service: each download start records a Download under its source uri in a
 * main-thread map and queues it on a single worker thread, so downloads run one at a time in start
 * order. The worker streams the response into the target file and broadcasts locally; a cancel
 * start removes the record and disconnects it from the main thread. Download's synchronized end()
 * lets only the first of finishing and cancelling report the outcome. The service stops itself
 * once the map is empty.
 */
package com.welvaren.lagucokelatbandoffline;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one request after another on a worker thread, and broadcasts
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras. A start with
 * the CANCEL action ends the download of its FROM_URI at once.
 */
public class FileDownloader
	extends Service
{
	private static final String
		ACTION_CANCEL = "com.welvaren.lagucokelatbandoffline.FileDownloader.action.CANCEL",
		DOWNLOADED = "com.welvaren.lagucokelatbandoffline.FileDownloader.broadcast.DOWNLOADED",
		DOWNLOADING = "com.welvaren.lagucokelatbandoffline.FileDownloader.broadcast.DOWNLOADING",
		PROGRESS = "com.welvaren.lagucokelatbandoffline.FileDownloader.broadcast.PROGRESS",
		CANCELLED = "com.welvaren.lagucokelatbandoffline.FileDownloader.broadcast.CANCELLED",
		ERROR = "com.welvaren.lagucokelatbandoffline.FileDownloader.broadcast.ERROR";

	// Touched on the main thread only.
	private final Map<String,Download> downloads = new HashMap<>();
	/**
	 * The newest start id; stopSelf(int) stops the service only when given the most recent start's
	 * id.
	 */
	private int lastStartId;
	private ExecutorService worker;
	private Handler handler;

	/**
	 * Shared between the worker and the main thread's cancel; each method locks the record, so
	 * connection and over change together.
	 */
	private static final class Download
	{
		final Intent request;
		private HttpURLConnection connection;
		private boolean over;

		Download(Intent request)
		{
			this.request = request;
		}

		// False when the download was cancelled before it connected.
		synchronized boolean attach(HttpURLConnection c)
		{
			connection = c;
			return ! over;
		}

		// A download ends once, by its result or by its cancel: true for the first caller only.
		synchronized boolean end()
		{
			if(over) { return false; }
			over = true;
			return true;
		}

		synchronized boolean cancel()
		{
			if(! end()) { return false; }
			// Once over is set the worker's end() returns false, so it sends nothing more and only
			// deletes a partly written file.
			if(null != connection) { connection.disconnect(); }
			return true;
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		worker = Executors.newSingleThreadExecutor();
		handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		lastStartId = startId;
		final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM);
		if(ACTION_CANCEL.equals(intent.getAction()))
		{
			// Removing the record means a second cancel for the uri finds nothing and sends
			// nothing; a queued download cancelled before it runs stops at attach().
			Download d = downloads.remove(uri);
			if(null != d && d.cancel()) { send(CANCELLED,d); }
			stopIfIdle();
			return START_NOT_STICKY;
		}

		final Download d = new Download(intent);
		// A second start for the same uri replaces the earlier record, so a cancel reaches only
		// the newest; both still run in order.
		downloads.put(uri,d);
		worker.execute(new Runnable()
		{
			@Override
			public void run()
			{
				download(d);
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// remove(key, value) drops only this record, so a newer download under the
						// same uri stays and keeps the service running.
						downloads.remove(uri,d);
						stopIfIdle();
					}
				});
			}
		});
		return START_NOT_STICKY;
	}

	private void stopIfIdle()
	{
		if(downloads.isEmpty()) { stopSelf(lastStartId); }
	}

	private void download(Download d)
	{
		Intent request = d.request;
		String uri = request.getStringExtra(AudioCacheService.EXTRA_FROM);
		File file = new File(request.getStringExtra(AudioCacheService.EXTRA_TO));
		boolean written = false;
		String error = null;
		try
		{
			HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
			// A cancel came first and already sent CANCELLED; returning here skips end(), and
			// nothing has been written.
			if(! d.attach(c)) { return; }
			try
			{
				String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
				if(null != accept) { c.setRequestProperty("Accept",accept); }
				int code = c.getResponseCode();
				String type = c.getContentType();
				// Keeps only the lower-cased media type for the refused-list match: "Audio/MPEG;
				// charset=x" becomes "audio/mpeg", and a missing header becomes "".
				type = (null != type) ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
				ArrayList<String> refused =
					request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
				if(HttpURLConnection.HTTP_OK != code)
				{
					error = code + " " + c.getResponseMessage();
				}
				else if(null != refused && refused.contains(type))
				{
					error = type;
				}
				else
				{
					send(DOWNLOADING,d);
					long total = c.getContentLength();
					InputStream in = c.getInputStream();
					OutputStream out = new FileOutputStream(file);
					// From here the target file exists, so a later failure or cancel deletes it.
					written = true;
					try
					{
						byte[] buffer = new byte[8192];
						long done = 0;
						long reported = 0;
						for(int n; (n = in.read(buffer)) > 0; )
						{
							out.write(buffer,0,n);
							done += n;
							// Progress goes out every 64 KiB.
							if(done - reported >= 65536)
							{
								// With full 8192-byte reads the first PROGRESS goes out after
								// eight reads at 65536 bytes, the next at 131072; a tail under 64
								// KiB is not reported.
								reported = done;
								Intent msg = message(PROGRESS,d);
								msg.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES,done);
								msg.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES,total);
								LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
							}
						}
					}
					finally
					{
						out.close();
						in.close();
					}
				}
			}
			finally
			{
				c.disconnect();
			}
		}
		catch(IOException e)
		{
			error = e.toString();
		}

		// False when a cancel won: CANCELLED has already gone out, so no result is sent.
		if(d.end())
		{
			if(null == error)
			{
				send(DOWNLOADED,d);
				return;
			}
			Intent msg = message(ERROR,d);
			msg.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE,getString(R.string.unable_to_download,uri,error));
			LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
		}
		// A failed or cancelled download leaves no part of a file behind.
		if(written) { file.delete(); }
	}

	// The broadcast carries every extra of the request: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
	// AUTOPLAY and AUTOPLAY_INTENT among them.
	private static Intent message(String action, Download d)
	{
		Intent msg = new Intent(action);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtras(d.request);
		return msg;
	}

	private void send(String action, Download d)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(message(action,d));
	}

	@Override
	public void onDestroy()
	{
		// shutdownNow interrupts the worker and drops queued downloads without running them.
		worker.shutdownNow();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
