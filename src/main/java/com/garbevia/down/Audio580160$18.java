package com.garbevia.down;

/**
 * Same result as the null-info path of Audio580160$17, except that access$5500 runs before the
 * fields are filled.
 */
final class Audio580160$18 implements Runnable {
	final  Audio580160 audio;
	final  AudioItem item;
	Audio580160$18(Audio580160 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {

		audio.removeDialog(3);

		Audio580160.access$5300(audio);

		Audio580160.access$5500(audio);

		audio.infoTitle = item.title;

		audio.infoArtist = "";

		audio.infoAlbum = "";

		audio.infoYear = "";

		audio.infoNote = "";

		audio.infoUrl = item.url;

		Audio580160.access$5100(audio);

		audio.infoShown = true;

		audio.showDialog(2);
	}
}
