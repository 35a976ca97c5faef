package com.garbevia.down;

final class Audio580160$17 implements TrackInfoCallback {
	final Audio580160 audio;
	final AudioItem item;

	Audio580160$17(Audio580160 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);

		Audio580160.access$5300(audio);

		audio.infoTitle = item.title;

		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;

			audio.infoAlbum = trackInfo.album;

			audio.infoYear = trackInfo.year;
		}
		else {
			// With no track info, these fields become empty strings, never null.
			audio.infoArtist = "";

			audio.infoAlbum = "";

			audio.infoYear = "";
		}

		audio.infoNote = "";

		audio.infoUrl = item.url;

		Audio580160.access$5100(audio);

		// Set before showDialog(2), so the flag already holds while the dialog is created.
		audio.infoShown = true;

		Audio580160.access$5500(audio);

		audio.showDialog(2);
	}
}
