package com.welvaren.lagucokelatbandoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * IntentService that copies a track (an asset of the playlist's folder, a local file or a remote
 * file) into the public folder for its kind of sound, registers the copy in MediaStore as that
 * kind and makes it the default sound of that type. It answers with RINGTONE_SET, or with ERROR
 * when the sound could not be set (a live stream, no item, a failed read or write, no uri from
 * MediaStore).
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.welvaren.lagucokelatbandoffline.SetRingtoneService.";

	private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

	private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
			final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);

			Uri uri = null;
			if (item != null && !item.isLiveStream()) {
				try {
					uri = setSound(item, folder, type);
				}
				catch (final IOException e) {
					e.printStackTrace();
				}
			}

			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(uri != null ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
		}
	}

	// Returns the MediaStore uri that became the default of type, or null when none did.
	private Uri setSound(final AudioItem item, final String folder, final int type) throws IOException {
		final String directory;
		final String column;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				column = MediaStore.Audio.Media.IS_RINGTONE;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				column = MediaStore.Audio.Media.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				column = MediaStore.Audio.Media.IS_ALARM;
				break;
			default:
				return null;
		}

		final String name = item.uri == null ? null : Uri.parse(item.uri).getLastPathSegment();
		if (name == null || name.length() == 0) {
			return null;
		}
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
		if (mimeType == null) {
			mimeType = "audio/mpeg";
		}

		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title == null || item.title.length() == 0 ? name : item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		values.put(column, true);

		final ContentResolver resolver = getContentResolver();
		Uri uri = null;
		try (InputStream in = open(item, folder)) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				// the copy is written into the public folder and MediaStore is given its path
				final File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				final File file = new File(dir, name);
				try (OutputStream out = new FileOutputStream(file)) {
					copy(in, out);
				}
				final String path = file.getAbsolutePath();
				values.put(MediaStore.MediaColumns.DATA, path);
				final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
				resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
				uri = resolver.insert(contentUri, values);
			}
			else {
				// MediaStore refuses a path from the app; it makes the file in the public folder
				// named by RELATIVE_PATH and DISPLAY_NAME, and the copy is written through the uri.
				final String relativePath = directory + "/";
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
				final Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				try (Cursor cursor = resolver.query(contentUri, new String[] { MediaStore.MediaColumns._ID },
						MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
						new String[] { relativePath, name }, null)) {
					while (cursor != null && cursor.moveToNext()) {
						resolver.delete(ContentUris.withAppendedId(contentUri, cursor.getLong(0)), null, null);
					}
				}
				uri = resolver.insert(contentUri, values);
				if (uri != null) {
					try (OutputStream out = resolver.openOutputStream(uri)) {
						copy(in, out);
					}
				}
			}
		}

		if (uri != null) {
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		}
		return uri;
	}

	private static void copy(final InputStream in, final OutputStream out) throws IOException {
		final byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}

	private InputStream open(final AudioItem item, final String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
		}
		if (item.isRemote()) {
			return ((HttpURLConnection) new URL(item.uri).openConnection()).getInputStream();
		}
		final Uri uri = Uri.parse(item.uri);
		return new FileInputStream("file".equals(uri.getScheme()) ? uri.getPath() : item.uri);
	}
}
