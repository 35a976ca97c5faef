package com.garbevia.down;

/**
 * Holds the playlist that the playlist managers last loaded or expanded. No playback is written.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
