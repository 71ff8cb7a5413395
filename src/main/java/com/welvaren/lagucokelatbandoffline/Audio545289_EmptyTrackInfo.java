package com.welvaren.lagucokelatbandoffline;

/**
 * Gives the same result as a null fetch: title and description from the item, all other fields
 * blank, and the progress dialog replaced by the track info dialog.
 */
final class Audio545289_EmptyTrackInfo implements Runnable {

	final Audio545289 audio;
	final AudioItem item;

	Audio545289_EmptyTrackInfo(final Audio545289 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio545289.DIALOG_PROGRESS);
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
		audio.showDialog(Audio545289.DIALOG_TRACK_INFO);
	}
}
