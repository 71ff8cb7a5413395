package com.welvaren.lagucokelatbandoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file of the given name into a map, registers it with AudioCacheService
 * under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the file name and the
 * MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader
	extends IntentService
{
	private static final String
		LOADED = "com.welvaren.lagucokelatbandoffline.AudioCacheLoader.broadcast.LOADED",
		FILE_NOT_FOUND = "com.welvaren.lagucokelatbandoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND",
		ERROR = "com.welvaren.lagucokelatbandoffline.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result;
		try
		{
			AudioCacheService.registerMap(file,AudioCacheMap.load(this,file));
			result = LOADED;
		}
		catch(FileNotFoundException e)
		{
			result = FILE_NOT_FOUND;
		}
		catch(IOException | IllegalArgumentException e)
		{
			// An unreadable file, or a state name this version does not know.
			result = ERROR;
		}

		Intent msg = new Intent(result);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(AudioCacheService.EXTRA_FILENAME,file);
		msg.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
			intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
	}
}
