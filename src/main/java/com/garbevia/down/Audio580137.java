package com.garbevia.down;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the tracks of this screen's {@link Playlist}.
 *
 * <p>Tapping a track looks up its tags with {@link TrackLookup} while dialog 3 shows, then opens
 * the tag editor, dialog 2.
 */
public class Audio580137 extends ListActivity {

    /** The name of the file that holds this screen's {@code Playlist}. */
    static final String PLAYLIST_FILE = "Audio580137.playlist";

    /** The message of the last failed lookup. */
    String lastErrorMessage;

    /** The tags shown in dialog 2. */
    String tagTitle, tagArtist, tagAlbum, tagGenre, tagComment, tagUrl;

    /** Whether dialog 2 is being edited. */
    boolean editingTags;

    /** Runs the lookup's timeout. */
    final Handler handler = new Handler();

    /** The pending timeout of the running lookup. */
    Runnable lookupTimeout;

    /** The tracks as listed. */
    List<AudioItem> items = new ArrayList<>();

    /** The listed titles. */
    ArrayAdapter<String> adapter;

    /**
     * Receives the answers of {@link Audio580137_PlaylistManager}.
     */
    final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //The first start finds no file, so the sample Playlist is expanded and saved.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                Playlist playlist = new Playlist();
                playlist.id = "audio580137";
                playlist.name = getString(R.string.app_name);
                Audio580137_PlaylistManager.setCurrentPlaylist(playlist);
                startService(AudioScreen.expandIntent(Audio580137.this, Audio580137_PlaylistManager.class,
                        Audio580137_PlaylistManager.getActionPrefix(), PLAYLIST_FILE));
            }//if
            else {
                showTracks(Audio580137_PlaylistManager.getCurrentPlaylist());
            }//else
        }//onReceive()
    };

    /**
     * Lists nothing yet and asks the manager to load this screen's {@code Playlist}.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        setListAdapter(adapter);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver,
                AudioScreen.playlistFilter(Audio580137_PlaylistManager.getActionPrefix()));
        startService(Audio580137_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }//onCreate()

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }//onDestroy()

    /**
     * Lists the tracks of {@code playlist} by title.
     *
     * @param   playlist  The {@code Playlist} to list, or {@code null} to leave the list alone.
     */
    void showTracks(Playlist playlist) {
        if (playlist == null) {
            return;
        }//if
        items = new ArrayList<>(playlist.tracks);
        adapter.clear();
        for (AudioItem item : items) {
            adapter.add(item.title);
        }//for
    }//showTracks()

    /**
     * Looks up the tapped track's tags.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        AudioItem item = items.get(position);
        showDialog(3);
        lookupTimeout = new LookupTimeout(this, item);
        handler.postDelayed(lookupTimeout, AudioScreen.LOOKUP_TIMEOUT_MILLIS);
        TrackLookup.lookup(item.url, new LookupListener(this, item), () -> {
            cancelLookupTimeout(this);
            new LookupFailure(this).run();
        });
    }//onListItemClick()

    /**
     * Builds dialog 3, the progress dialog, or dialog 2, the tag editor.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            return AudioScreen.progressDialog(this);
        }//if
        if (id == 2) {
            int[] hints = {R.string.tag_title, R.string.tag_artist, R.string.tag_album, R.string.tag_genre,
                    R.string.tag_comment, R.string.tag_url};
            String[] values = {tagTitle, tagArtist, tagAlbum, tagGenre, tagComment, tagUrl};
            return AudioScreen.tagDialog(this, hints, values, edited -> {
                if (edited != null) {
                    tagTitle = edited[0];
                    tagArtist = edited[1];
                    tagAlbum = edited[2];
                    tagGenre = edited[3];
                    tagComment = edited[4];
                    tagUrl = edited[5];
                }//if
                editingTags = false;
            });
        }//if
        return super.onCreateDialog(id);
    }//onCreateDialog()

    /**
     * Hands the looked-up tag, decoded, to a new {@code TrackInfoReceiver}.
     *
     * @param   trackInfo  The track's tag, or {@code null}, which gives the callback {@code null}.
     */
    static void decodeTrackInfo(Audio580137 audio, AudioItem item, TrackTag trackInfo) {
        TrackInfoReceiver callback = new TrackInfoReceiver(audio, item);
        if (trackInfo != null) {
            trackInfo.decode(callback);
        }//if
        else {
            callback.onResult(null);
        }//else
    }//decodeTrackInfo()

    /** Removes the pending timeout, since the lookup has answered. */
    static void cancelLookupTimeout(Audio580137 audio) {
        audio.handler.removeCallbacks(audio.lookupTimeout);
    }//cancelLookupTimeout()

    /** Shows the tag title as this screen's title. */
    static void showTrackTitle(Audio580137 audio) {
        audio.setTitle(audio.tagTitle);
    }//showTrackTitle()

    /** Removes the previous dialog 2, so that {@code showDialog(2)} builds it from the new tags. */
    static void removeTagDialog(Audio580137 audio) {
        audio.removeDialog(2);
    }//removeTagDialog()

    /**
     * Receives the track lookup result for one item and hands it to the owner.
     */
    static final class LookupListener implements TrackLookup.TrackListener {
        final Audio580137 owner;
        final AudioItem item;

        LookupListener(Audio580137 audio, AudioItem audioItem) {
            owner = audio;item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackTag trackInfo)
        {
            Audio580137.decodeTrackInfo(owner, item, trackInfo);
        }

        @Override
        public final void onError(String message, int code)
        {
            // Only codes -3 and -1 keep the message; other codes are ignored.
            if ((code == -3) || (code == -1))
            owner.lastErrorMessage = message;
        }
    }

    static final class TrackInfoReceiver implements TrackInfoCallback {
        final Audio580137 owner;
        final AudioItem item;

        TrackInfoReceiver(Audio580137 audio, AudioItem audioItem) {
            owner = audio;item = audioItem;
        }

        @Override
        public final void onResult(TrackInfo trackInfo)
        {
            // A null trackInfo leaves artist, album and genre empty, never null.
            owner.removeDialog(3);
            Audio580137.cancelLookupTimeout(owner);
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
            Audio580137.showTrackTitle(owner);
            // The tags and editingTags are set before showDialog(2), so the dialog sees them when it
            // is built.
            owner.editingTags = true;
            Audio580137.removeTagDialog(owner);
            owner.showDialog(2);
        }
    }

    static final class LookupTimeout implements Runnable {
        final Audio580137 owner;
        final AudioItem item;

        LookupTimeout(Audio580137 audio, AudioItem audioItem) {
            owner = audio;item = audioItem;
        }

        @Override
        public final void run()
        {
            // Same outcome as a lookup with no result: title and url come from the item, and the other
            // tags are empty.
            owner.removeDialog(3);
            Audio580137.cancelLookupTimeout(owner);
            Audio580137.removeTagDialog(owner);
            owner.tagTitle = item.title;
            owner.tagArtist = "";
            owner.tagAlbum = "";
            owner.tagGenre = "";
            owner.tagComment = "";
            owner.tagUrl = item.url;
            Audio580137.showTrackTitle(owner);
            owner.editingTags = true;
            owner.showDialog(2);
        }
    }

    static final class LookupFailure implements Runnable {
        final Audio580137 owner;

        LookupFailure(Audio580137 audio) {
            owner = audio;
        }

        @Override
        public final void run()
        {
            // Failure path: closes dialog 3 and shows a long toast.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}//Audio580137
