package com.welvaren.lagucokelatbandoffline;

/**
 * Receives a track's info, or null when there is none.
 */
interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo trackInfo);
}
