package com.welvaren.lagucokelatbandoffline;

import android.widget.Toast;

final class Audio545289$19 implements Runnable {

	final Audio545289 audio;

	Audio545289$19(final Audio545289 audio2) {
		this.audio = audio2;
	}

	@Override
	public final void run() {
		// Closes dialog 3 before showing the failure toast.
		audio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
