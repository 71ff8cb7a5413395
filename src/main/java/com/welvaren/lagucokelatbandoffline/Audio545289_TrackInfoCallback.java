package com.welvaren.lagucokelatbandoffline;

/**
 * Fills the track info fields from the fetched info, or blanks them when it is null. Then the
 * progress dialog is replaced by the track info dialog.
 */
final class Audio545289_TrackInfoCallback implements TrackInfoCallback {

	final Audio545289 audio;
	final AudioItem item;

	Audio545289_TrackInfoCallback(final Audio545289 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {

		audio.removeDialog(Audio545289.DIALOG_PROGRESS);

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
		audio.showDialog(Audio545289.DIALOG_TRACK_INFO);
	}
}
