package com.welvaren.lagucokelatbandoffline;

/**
 * Fills the track info fields from the fetched info, or blanks them when it is null. Then dialog 3
 * is replaced by dialog 2.
 */
final class Audio545289$17 implements TrackInfoCallback {

	final Audio545289 audio;
	final AudioItem item;

	Audio545289$17(final Audio545289 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {

		audio.removeDialog(3);

		audio.pendingTask = null;
		audio.trackInfoTitle = item.title;
		// A null trackInfo is not an error here: the title and description still come from the
		// item.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always cleared, whatever the fetch returned.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
	}
}
