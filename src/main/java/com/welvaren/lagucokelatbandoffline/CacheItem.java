package com.welvaren.lagucokelatbandoffline;

/**
 * One entry of an AudioCacheMap: whether the track's file is in the cache, the file's name in the
 * cache directory, the track's cache state and its stored playback position.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public boolean cached;
	public String filename = "";
	public CacheState state = CacheState.NONE;
	public int position;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
