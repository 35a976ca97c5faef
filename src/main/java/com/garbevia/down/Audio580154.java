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

import java.util.ArrayList;
import java.util.List;

/**
 * Lists this screen's playlist; a tapped track's info is looked up and shown in dialog 2, with
 * dialog 3 showing meanwhile.
 */
public class Audio580154 extends ListActivity {
  static final String PLAYLIST_FILE = "Audio580154.playlist";

  String trackErrorMessage;

  String infoTitle;
  String infoArtist;
  String infoAlbum;
  String infoGenre;
  String infoComment;
  String infoUrl;

  boolean trackInfoShown;

  final Handler handler = new Handler();

  Runnable lookupTimeout;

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
        showTracks(Audio580154_PlaylistManager.getCurrentPlaylist());
      }
    }//onReceive()
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);

    setListAdapter(adapter);

    LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver,
        AudioScreen.playlistFilter(Audio580154_PlaylistManager.getActionPrefix()));

    startService(Audio580154_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
  }//onCreate()

  @Override
  protected void onDestroy() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);

    handler.removeCallbacksAndMessages(null);

    super.onDestroy();
  }//onDestroy()

  void showTracks(Playlist playlist) {
    if (playlist == null) {
      return;
    }

    items = new ArrayList<>(playlist.tracks);

    adapter.clear();

    for (AudioItem item : items) {
      adapter.add(item.title);
    }
  }//showTracks()

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    AudioItem item = items.get(position);

    showDialog(3);

    lookupTimeout = new Audio580154$18(this, item);

    handler.postDelayed(lookupTimeout, AudioScreen.LOOKUP_TIMEOUT_MILLIS);

    final Audio580154 outer = this;

    TrackLookup.lookup(item.url, new Audio580154$16(this, item), () -> {
      access$5300(outer);

      new Audio580154$19(outer).run();
    });
  }//onListItemClick()

  @Override
  protected Dialog onCreateDialog(int id) {
    if (id == 3) {
      return AudioScreen.progressDialog(this);
    }

    if (id == 2) {
      int[] hints = {R.string.tag_title, R.string.tag_artist, R.string.tag_album, R.string.tag_genre,
          R.string.tag_comment, R.string.tag_url};

      String[] values = {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl};

      return AudioScreen.tagDialog(this, hints, values, edited -> {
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

  // A found tag is decoded for a new Audio580154$17; no tag gives it null.
  static void access$3300(Audio580154 outer, AudioItem item, TrackInfo2 result) {
    Audio580154$17 callback = new Audio580154$17(outer, item);

    if (result != null) {
      result.decode(callback);
    }
    else {
      callback.onResult(null);
    }
  }//access$3300()

  // The lookup has answered, so its timeout goes.
  static void access$5300(Audio580154 outer) {
    outer.handler.removeCallbacks(outer.lookupTimeout);
  }//access$5300()

  // The track's title becomes the screen's title.
  static void access$5100(Audio580154 outer) {
    outer.setTitle(outer.infoTitle);
  }//access$5100()

  // The old dialog 2 goes, so showDialog(2) builds it from the new info.
  static void access$5500(Audio580154 outer) {
    outer.removeDialog(2);
  }//access$5500()
}//Audio580154
