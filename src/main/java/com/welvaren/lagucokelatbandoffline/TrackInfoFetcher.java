package com.welvaren.lagucokelatbandoffline;

/**
 * Holds the callback of a track info fetch.
 */
interface TrackInfoFetcher
{
	interface TrackCallback
	{
		void onLoaded(LoadResult result);

		void onFailed(String html, int errorCode);
	}
}
