package com.garbevia.down;

/**
 * Receives the track lookup result for one item and hands it to the owner.
 */
final class Audio580137$16 implements TrackLookup.TrackListener {
    final Audio580137 owner;
    final AudioItem item;

    Audio580137$16(Audio580137 audio, AudioItem audioItem) {
        owner = audio;item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        Audio580137.access$3300(owner, item, trackInfo);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 keep the message; other codes are ignored.
        if ((code == -3) || (code == -1))
        owner.lastErrorMessage = message;
    }
}
