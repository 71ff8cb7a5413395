package com.welvaren.lagucokelatbandoffline;

import android.widget.Toast;

final class Audio545289_TrackInfoFailure implements Runnable {

	final Audio545289 audio;

	Audio545289_TrackInfoFailure(final Audio545289 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Closes the progress dialog before showing the failure toast.
		audio.removeDialog(Audio545289.DIALOG_PROGRESS);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
