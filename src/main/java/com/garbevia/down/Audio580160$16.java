package com.garbevia.down;

/**
 * Holds the activity and item so that track results can be forwarded to Audio580160.access$3300.
 */
final class Audio580160$16 implements TrackLookup.TrackListener {
	final Audio580160 audio;
	final AudioItem item;

	Audio580160$16(Audio580160 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 userAuthInfo) {
		Audio580160.access$3300(audio, item, userAuthInfo);
	}

	@Override
	public final void onError(String scUrl, int code) {
		// Only codes -3 and -1 store the URL. Every other status code is ignored.
		if (code == -3 || code == -1) {
			audio.trackUrl = scUrl;
		}
	}
}
