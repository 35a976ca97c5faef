/*
 * Lists a playlist by title and opens an info editor for a tapped track. onCreate registers
 * playlistReceiver and asks the playlist manager service to load PLAYLIST_FILE; the answer either
 * starts expansion of the sample playlist or fills the list through showTracks. A tap shows
 * progress dialog 3, posts a LookupTimeout and starts TrackLookup. A tag result, routed through
 * decodeTrackInfo to TrackInfoReceiver, or the timeout fills the shared info fields and rebuilds
 * dialog 2 from them; a failed lookup cancels the timeout and shows a toast instead. The dialog's
 * callback writes edits back into the same fields.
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
 * Lists this screen's playlist; a tapped track's info is looked up and shown in dialog 2, with
 * dialog 3 showing meanwhile.
 */
public class Audio580154 extends ListActivity {
  static final String PLAYLIST_FILE = "Audio580154.playlist";

  /**
   * Set by LookupListener.onError only for error codes -3 and -1.
   */
  String trackErrorMessage;

  /**
   * Filled by TrackInfoReceiver or LookupTimeout, read when dialog 2 is built, and overwritten by
   * the dialog's callback.
   */
  String infoTitle;
  String infoArtist;
  String infoAlbum;
  String infoGenre;
  String infoComment;
  String infoUrl;

  boolean trackInfoShown;

  final Handler handler = new Handler();

  /**
   * Replaced on every tap; cancelLookupTimeout removes pending posts of exactly this instance.
   */
  Runnable lookupTimeout;

  /**
   * Rows are added in this list's order, so a clicked position is a valid index into it.
   */
  List<AudioItem> items = new ArrayList<>();

  ArrayAdapter<String> adapter;

  final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Nothing saved yet: the sample playlist is expanded, and saved for the next start.
      if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
        Playlist playlist = new Playlist();

        playlist.id = "audio580154";

        playlist.name = getString(R.string.app_name);

        Audio580154_PlaylistManager.setCurrentPlaylist(playlist);

        startService(AudioScreen.expandIntent(Audio580154.this, Audio580154_PlaylistManager.class,
            Audio580154_PlaylistManager.getActionPrefix(), PLAYLIST_FILE));
      }
      else {
        // Any action not ending in PLAYLIST_NOT_LOADED lists the manager's current playlist; a
        // null one is ignored by showTracks.
        showTracks(Audio580154_PlaylistManager.getCurrentPlaylist());
      }
    }//onReceive()
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);

    setListAdapter(adapter);

    // Registering before the load request starts means the receiver already exists when the
    // manager broadcasts its answer.
    LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver,
        AudioScreen.playlistFilter(Audio580154_PlaylistManager.getActionPrefix()));

    startService(Audio580154_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
  }//onCreate()

  @Override
  protected void onDestroy() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);

    // Null removes every pending callback, including a posted LookupTimeout, so the info dialog
    // cannot open on a destroyed activity.
    handler.removeCallbacksAndMessages(null);

    super.onDestroy();
  }//onDestroy()

  void showTracks(Playlist playlist) {
    if (playlist == null) {
      return;
    }

    // A copy keeps items and the adapter rows in step even if the playlist's own list changes
    // later.
    items = new ArrayList<>(playlist.tracks);

    // Clearing first makes a repeated answer replace rows; a 4-track playlist listed twice still
    // shows 4 rows.
    adapter.clear();

    for (AudioItem item : items) {
      adapter.add(item.title);
    }
  }//showTracks()

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    AudioItem item = items.get(position);

    showDialog(3);

    lookupTimeout = new LookupTimeout(this, item);

    handler.postDelayed(lookupTimeout, AudioScreen.LOOKUP_TIMEOUT_MILLIS);

    TrackLookup.lookup(item.url, new LookupListener(this, item), () -> {
      // Cancelling first keeps the timeout from opening dialog 2 after the failure toast.
      cancelLookupTimeout(this);

      new LookupFailure(this).run();
    });
  }//onListItemClick()

  @Override
  protected Dialog onCreateDialog(int id) {
    // showDialog builds an id only when no built dialog is kept for it; removeDialog drops a kept
    // one, so the next show calls this again.
    if (id == 3) {
      return AudioScreen.progressDialog(this);
    }

    if (id == 2) {
      int[] hints = {R.string.tag_title, R.string.tag_artist, R.string.tag_album, R.string.tag_genre,
          R.string.tag_comment, R.string.tag_url};

      // Order matches hints: values[4], infoComment, is shown with tag_comment.
      String[] values = {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl};

      return AudioScreen.tagDialog(this, hints, values, edited -> {
        // A null array keeps the fields unchanged; trackInfoShown is cleared either way.
        if (edited != null) {
          infoTitle = edited[0];
          infoArtist = edited[1];
          infoAlbum = edited[2];
          infoGenre = edited[3];
          infoComment = edited[4];
          infoUrl = edited[5];
        }

        trackInfoShown = false;
      });
    }

    return super.onCreateDialog(id);
  }//onCreateDialog()

  // A found tag is decoded for a new TrackInfoReceiver; no tag gives it null.
  static void decodeTrackInfo(Audio580154 outer, AudioItem item, TrackTag result) {
    // The receiver carries the tapped item, so title and URL come from that track rather than from
    // the tag.
    TrackInfoReceiver callback = new TrackInfoReceiver(outer, item);

    if (result != null) {
      result.decode(callback);
    }
    else {
      callback.onResult(null);
    }
  }//decodeTrackInfo()

  // The lookup has answered, so its timeout goes.
  static void cancelLookupTimeout(Audio580154 outer) {
    outer.handler.removeCallbacks(outer.lookupTimeout);
  }//cancelLookupTimeout()

  // The track's title becomes the screen's title.
  static void showTrackTitle(Audio580154 outer) {
    outer.setTitle(outer.infoTitle);
  }//showTrackTitle()

  // The old dialog 2 goes, so showDialog(2) builds it from the new info.
  static void removeTagDialog(Audio580154 outer) {
    outer.removeDialog(2);
  }//removeTagDialog()

  static final class LookupListener implements TrackLookup.TrackListener {
    final Audio580154 outer;
    final AudioItem item;

    LookupListener(Audio580154 audio,AudioItem item2){
      outer=audio;
      item=item2;
    }//LookupListener()

    @Override
    public final void onTrackInfo(TrackTag result) {
      Audio580154.decodeTrackInfo(outer,item,result);

    }//onTrackInfo()


    @Override
    public final void onError(String errorMessage, int errorCode) {
      if (errorCode == -3
          || errorCode == -1) {
          // Any other error code leaves the stored message unchanged.
          outer.trackErrorMessage = errorMessage;
        }
    }//onError()
  }//LookupListener

  static final class TrackInfoReceiver implements TrackInfoCallback {
    final Audio580154 outer;
    final AudioItem item;

    TrackInfoReceiver(Audio580154 audio,final AudioItem item2){
      outer=audio;
      item=item2;
    }//TrackInfoReceiver()

    @Override
    public final void onResult(TrackInfo trackInfo) {
      // Removing dialog 3 lets the next tap build a fresh progress dialog.
      outer.removeDialog(3);
      Audio580154.cancelLookupTimeout(outer);
      // The title is always the playlist item's, and the comment is always reset to empty.
      outer.infoTitle = item.title;
      // Without a result, artist, album and genre are blanked so an earlier track's values do not
      // remain.
      if (trackInfo != null) {
        outer.infoArtist = trackInfo.artist;
        outer.infoAlbum = trackInfo.album;
        outer.infoGenre = trackInfo.genre;
      }//if
      else {
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
      }//else

      outer.infoComment = "";
      outer.infoUrl = item.url;
      Audio580154.showTrackTitle(outer);
      outer.trackInfoShown = true;
      // Must precede showDialog(2), or the dialog kept from an earlier track would reappear with
      // its old values.
      Audio580154.removeTagDialog(outer);
      outer.showDialog(2);
    }//onResult()
  }//TrackInfoReceiver

  //Shows the track info dialog with only the item's own details.
  static final class LookupTimeout implements Runnable {
    final Audio580154 outer;
    final AudioItem item;

    LookupTimeout(Audio580154 audio,AudioItem item2){
      outer=audio;
      item=item2;
    }//LookupTimeout()

    @Override
    public final void run() {
      // Follows the track info callback's steps, except that removeTagDialog runs before the fields are
      // filled.
      outer.removeDialog(3);
      Audio580154.cancelLookupTimeout(outer);
      // Because showDialog(2) comes last, the rebuilt dialog still reads the fields filled below.
      Audio580154.removeTagDialog(outer);
      outer.infoTitle = item.title;
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
      outer.infoComment = "";
      outer.infoUrl = item.url;
      Audio580154.showTrackTitle(outer);
      outer.trackInfoShown = true;
      outer.showDialog(2);
    }//run()
  }//LookupTimeout

  static final class LookupFailure implements Runnable {
    final Audio580154 outer;

    LookupFailure(Audio580154 audio){
      outer=audio;
    }//LookupFailure()

    @Override
    public final void run() {
        outer.removeDialog(3);

      // The toast is long because it is the only report the user gets; dialog 2 is not opened on
      // this path.
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }//run()
  }//LookupFailure
}//Audio580154
