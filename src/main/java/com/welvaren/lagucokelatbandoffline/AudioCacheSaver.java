package com.welvaren.lagucokelatbandoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under the file name into the app's private
 * file of that name, then broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver
	extends IntentService
{
	private static final String
		SAVED = "com.welvaren.lagucokelatbandoffline.AudioCacheSaver.broadcast.SAVED",
		ERROR = "com.welvaren.lagucokelatbandoffline.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	// Every start through startForegroundService must be followed by startForeground. The
	// notification shares AudioCacheService's channel and id.
	static void foreground(Service service)
	{
		service.startForeground(
			R.id.audio_download_notification,
			new NotificationCompat.Builder(service,"audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOnlyAlertOnce(true)
				.build()
		);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		foreground(this);
		return super.onStartCommand(intent,flags,startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.findMap(file);
		String result = ERROR;
		if(null != map)
		{
			try
			{
				map.save(this,file);
				result = SAVED;
			}
			catch(IOException ignored)
			{ }
		}

		Intent msg = new Intent(result);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(AudioCacheService.EXTRA_FILENAME,file);
		LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
	}
}
