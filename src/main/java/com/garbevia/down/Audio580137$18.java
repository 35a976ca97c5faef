package com.garbevia.down;

final class Audio580137$18 implements Runnable {
    final Audio580137 owner;
    final AudioItem item;

    Audio580137$18(Audio580137 audio, AudioItem audioItem) {
        owner = audio;item = audioItem;
    }

    @Override
    public final void run()
    {
        // Same outcome as a lookup with no result: title and url come from the item, and the other
        // tags are empty.
        owner.removeDialog(3);
        Audio580137.access$5300(owner);
        Audio580137.access$5500(owner);
        owner.tagTitle = item.title;
        owner.tagArtist = "";
        owner.tagAlbum = "";
        owner.tagGenre = "";
        owner.tagComment = "";
        owner.tagUrl = item.url;
        Audio580137.access$5100(owner);
        owner.editingTags = true;
        owner.showDialog(2);
    }
}
