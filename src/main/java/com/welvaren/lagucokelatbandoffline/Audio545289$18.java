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
		Audio545289.access$4500(audio);
		Audio545289.access$4700(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio545289.access$4300(audio);
		audio.showRefreshItem = true;
		audio.showDialog(2);
	}
}
