package com.garbevia.down;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows only a toast. The info fields and dialog 2 are left untouched.
 */
final class Audio580160$19 implements Runnable {
	final  Audio580160 audio;
	Audio580160$19(Audio580160 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
