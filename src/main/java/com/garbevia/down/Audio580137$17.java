package com.garbevia.down;

final class Audio580137$17 implements TrackInfoCallback {
    final Audio580137 owner;
    final AudioItem item;

    Audio580137$17(Audio580137 audio, AudioItem audioItem) {
        owner = audio;item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo trackInfo)
    {
        // A null trackInfo leaves artist, album and genre empty, never null.
        owner.removeDialog(3);
        Audio580137.access$5300(owner);
        owner.tagTitle = item.title;
        if (trackInfo != null) {
            owner.tagArtist = trackInfo.artist;
            owner.tagAlbum = trackInfo.album;
            owner.tagGenre = trackInfo.genre;
        } else {
            owner.tagArtist = "";
            owner.tagAlbum = "";
            owner.tagGenre = "";
        }
        owner.tagComment = "";
        owner.tagUrl = item.url;
        Audio580137.access$5100(owner);
        // The tags and editingTags are set before showDialog(2), so the dialog sees them when it
        // is built.
        owner.editingTags = true;
        Audio580137.access$5500(owner);
        owner.showDialog(2);
    }
}
