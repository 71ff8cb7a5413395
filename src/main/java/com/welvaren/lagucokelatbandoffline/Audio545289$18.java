package com.welvaren.lagucokelatbandoffline;

/**
 * Gives the same result as a null fetch: title and description from the item, all other fields
 * blank, and dialog 3 replaced by dialog 2.
 */
final class Audio545289$18 implements Runnable {

	final Audio545289 audio;
	final AudioItem item;

	Audio545289$18(final Audio545289 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
