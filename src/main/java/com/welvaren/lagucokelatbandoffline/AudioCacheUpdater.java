package com.welvaren.lagucokelatbandoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the map of a cache file that is not the current one: the key
 * becomes DOWNLOADED and cached under the downloaded file's name, the file is saved, and SAVED
 * (or ERROR) is broadcast with every extra the request carried.
 */
public class AudioCacheUpdater
	extends IntentService
{
	private static final String
		SET_DOWNLOADED = "com.welvaren.lagucokelatbandoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
		SAVED = "com.welvaren.lagucokelatbandoffline.AudioCacheUpdater.broadcast.SAVED",
		ERROR = "com.welvaren.lagucokelatbandoffline.AudioCacheUpdater.broadcast.ERROR";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		AudioCacheSaver.foreground(this);
		return super.onStartCommand(intent,flags,startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(! SET_DOWNLOADED.equals(intent.getAction())) { return; }

		String file = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
		String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
		String result = SAVED;
		try
		{
			// The map is the registered one, else the one in the file, else a new one.
			AudioCacheMap map = AudioCacheService.findMap(file);
			if(null == map)
			{
				try
				{
					map = AudioCacheMap.load(this,file);
				}
				catch(FileNotFoundException e)
				{
					map = new AudioCacheMap(null);
				}
			}
			map.setFileName(key,new File(path).getName());
			map.setFlag(key,true);
			map.setState(key,CacheItem.CacheState.DOWNLOADED);
			map.save(this,file);
		}
		catch(IOException | IllegalArgumentException e)
		{
			result = ERROR;
		}

		Intent msg = new Intent(result);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
	}
}
