/*
 * Forwards a loaded result to the screen's showTrackInfo, paired with the item given at
 * construction; a failure stores the page in lastBadHtml only for codes -3 or -1, otherwise
 * nothing changes.
 */
package com.welvaren.lagucokelatbandoffline;

final class Audio545289_TrackLoadCallback implements TrackInfoFetcher.TrackCallback {

	final Audio545289 audio;
	final AudioItem item;

	Audio545289_TrackLoadCallback(final Audio545289 audio, final AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(final LoadResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onFailed(final String html, final int errorCode) {
		// only these two error codes keep the returned page
		if (errorCode == -3 || errorCode == -1) {
			// Each qualifying failure overwrites the page kept from the one before.
			audio.lastBadHtml = html;
		}
	}
}
