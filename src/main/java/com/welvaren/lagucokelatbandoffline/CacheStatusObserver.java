package com.welvaren.lagucokelatbandoffline;

/**
 * Something that hears of the cache states of the tracks.
 */
public interface CacheStatusObserver
{
	interface CacheStatusListener
	{
		void onStatusChanged(String key, CacheItem.CacheState state);
	}
}
