/*
 * Shows a playlist as a list of titles and lets the user edit a tapped track's tags. onCreate
 * registers playlistReceiver and asks the playlist manager service to load PLAYLIST_FILE. The
 * manager's broadcast either starts expansion of the sample playlist or fills the list through
 * showTracks. A tap shows progress dialog 3, posts a LookupTimeout and starts TrackLookup. The
 * decoded tag result (through decodeTrackInfo and TrackInfoReceiver) or the timeout fills the
 * shared tag fields and rebuilds dialog 2 from them, while a failed lookup cancels the timeout and
 * shows a toast; the editor's callback writes edits back into the same fields.
 */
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
 * Lists the tracks of this screen's playlist; tapping one looks up its tags and opens the tag
 * editor (dialog 2). Dialog 3 shows while the lookup runs.
 */
public class Audio580132 extends ListActivity
{
    /**
     * Passed both to the load request in onCreate and to the expansion request when nothing was
     * loaded.
     */
    static final String PLAYLIST_FILE = "Audio580132.playlist";
    String lastErrorMessage;
    /**
     * Shared by both answer paths and the editor: TrackInfoReceiver or LookupTimeout fills them,
     * onCreateDialog(2) copies them into the editor, and its callback writes edits back.
     */
    String tagTitle;
    String tagArtist;
    String tagAlbum;
    String tagGenre;
    String tagComment;
    String tagUrl;
    boolean editingTags;
    final Handler handler = new Handler();
    /**
     * Set on each tap; cancelLookupTimeout removes pending posts of exactly this runnable
     * instance.
     */
    Runnable lookupTimeout;
    /**
     * Kept in the same order as the adapter's rows, so a clicked position indexes the matching
     * track.
     */
    List<AudioItem> items = new ArrayList<AudioItem>();
    ArrayAdapter<String> adapter;

    final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The first start finds no file: the sample playlist is expanded and saved.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                Playlist playlist = new Playlist();
                playlist.id = "audio580132";
                playlist.name = getString(R.string.app_name);
                Audio580132_PlaylistManager.setCurrentPlaylist(playlist);
                startService(AudioScreen.expandIntent(Audio580132.this, Audio580132_PlaylistManager.class,
                        Audio580132_PlaylistManager.getActionPrefix(), PLAYLIST_FILE));
            } else {
                // Any other action lists whatever playlist the manager now holds; showTracks
                // ignores a null one.
                showTracks(Audio580132_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        setListAdapter(adapter);
        // Registered before the load request starts, so the receiver is in place when the manager
        // answers.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver,
                AudioScreen.playlistFilter(Audio580132_PlaylistManager.getActionPrefix()));
        startService(Audio580132_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Passing null drops every pending callback, including a posted LookupTimeout, so no
        // dialog is opened after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    void showTracks(Playlist playlist)
    {
        if (playlist == null) {
            return;
        }
        items = new ArrayList<AudioItem>(playlist.tracks);
        // Clearing first makes a repeated answer replace the rows instead of appending; a 3-track
        // playlist listed twice still shows 3 rows.
        adapter.clear();
        for (AudioItem item : items) {
            adapter.add(item.title);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // Tapping position 2 picks items.get(2), the third track, because rows were added in items
        // order.
        AudioItem item = items.get(position);
        // The progress dialog stays until TrackInfoReceiver, LookupTimeout or LookupFailure
        // removes dialog 3.
        showDialog(3);
        lookupTimeout = new LookupTimeout(this, item);
        // If no result has cancelled it within LOOKUP_TIMEOUT_MILLIS, LookupTimeout opens the
        // editor with only the item's own title and URL.
        handler.postDelayed(lookupTimeout, AudioScreen.LOOKUP_TIMEOUT_MILLIS);
        TrackLookup.lookup(item.url, new LookupListener(this, item), () -> {
            // Cancelling before the toast keeps the pending timeout from opening the tag editor
            // after the failure is reported.
            cancelLookupTimeout(this);
            new LookupFailure(this).run();
        });
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // showDialog calls this only for an id with no built dialog; removeDialog forgets a built
        // one, which is how dialog 2 gets rebuilt from the current fields.
        if (id == 3) {
            return AudioScreen.progressDialog(this);
        }
        if (id == 2) {
            int[] hints = {R.string.tag_title, R.string.tag_artist, R.string.tag_album, R.string.tag_genre,
                    R.string.tag_comment, R.string.tag_url};
            // values[i] fills the field labelled by hints[i]; for example values[3], tagGenre,
            // pairs with tag_genre.
            String[] values = {tagTitle, tagArtist, tagAlbum, tagGenre, tagComment, tagUrl};
            return AudioScreen.tagDialog(this, hints, values, edited -> {
                // A null array leaves the fields as they were; either way the editing flag is
                // cleared.
                if (edited != null) {
                    tagTitle = edited[0];
                    tagArtist = edited[1];
                    tagAlbum = edited[2];
                    tagGenre = edited[3];
                    tagComment = edited[4];
                    tagUrl = edited[5];
                }
                editingTags = false;
            });
        }
        return super.onCreateDialog(id);
    }

    /** Hands the looked-up tag, decoded, to a new TrackInfoReceiver; no tag gives it null. */
    static void decodeTrackInfo(Audio580132 audio, AudioItem item, TrackTag trackInfo)
    {
        // Each answer gets its own receiver carrying the tapped item, so title and URL come from
        // that track.
        TrackInfoReceiver callback = new TrackInfoReceiver(audio, item);
        if (trackInfo != null) {
            trackInfo.decode(callback);
        } else {
            callback.onResult(null);
        }
    }

    /** The lookup has answered: its timeout is no longer needed. */
    static void cancelLookupTimeout(Audio580132 audio)
    {
        audio.handler.removeCallbacks(audio.lookupTimeout);
    }

    /** Shows the tag title as the screen's title. */
    static void showTrackTitle(Audio580132 audio)
    {
        audio.setTitle(audio.tagTitle);
    }

    /** Drops the previous tag editor, so that showDialog(2) builds it from the new values. */
    static void removeTagDialog(Audio580132 audio)
    {
        audio.removeDialog(2);
    }

    static final class LookupListener implements TrackLookup.TrackListener {
        final Audio580132 owner;
        final AudioItem item;

        LookupListener(Audio580132 audio, AudioItem audioItem) {
            owner = audio;item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackTag trackInfo)
        {
            Audio580132.decodeTrackInfo(owner, item, trackInfo);
        }

        @Override
        public final void onError(String message, int code)
        {
            // Only codes -3 and -1 record the message; any other code changes nothing.
            if ((code == -3) || (code == -1))
            owner.lastErrorMessage = message;
        }
    }

    static final class TrackInfoReceiver implements TrackInfoCallback {
        final Audio580132 owner;
        final AudioItem item;

        TrackInfoReceiver(Audio580132 audio, AudioItem audioItem) {
            owner = audio;item = audioItem;
        }

        @Override
        public final void onResult(TrackInfo trackInfo)
        {
            // Removing instead of only dismissing dialog 3 makes the next tap build a fresh
            // progress dialog.
            owner.removeDialog(3);
            Audio580132.cancelLookupTimeout(owner);
            // The title always comes from the playlist item, not the tag, and the comment is
            // always reset to empty.
            owner.tagTitle = item.title;
            // A null result blanks artist, album and genre, so values from an earlier track do not
            // carry over.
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
            Audio580132.showTrackTitle(owner);
            owner.editingTags = true;
            // Must precede showDialog(2), or the editor already built for an earlier track would
            // reappear with its old values.
            Audio580132.removeTagDialog(owner);
            owner.showDialog(2);
        }
    }

    static final class LookupTimeout implements Runnable {
        final Audio580132 owner;
        final AudioItem item;

        LookupTimeout(Audio580132 audio, AudioItem audioItem) {
            owner = audio;item = audioItem;
        }

        @Override
        public final void run()
        {
            // Leaves the same field values as a null tag result: the item's title and URL with
            // empty artist, album, genre and comment.
            owner.removeDialog(3);
            Audio580132.cancelLookupTimeout(owner);
            Audio580132.removeTagDialog(owner);
            owner.tagTitle = item.title;
            owner.tagArtist = "";
            owner.tagAlbum = "";
            owner.tagGenre = "";
            owner.tagComment = "";
            owner.tagUrl = item.url;
            Audio580132.showTrackTitle(owner);
            owner.editingTags = true;
            owner.showDialog(2);
        }
    }

    static final class LookupFailure implements Runnable {
        final Audio580132 owner;

        LookupFailure(Audio580132 audio) {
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
}
