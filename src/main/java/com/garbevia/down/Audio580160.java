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
 * Lists this screen's playlist. A tapped track is looked up (dialog 3) and its info shown in
 * dialog 2.
 */
public class Audio580160 extends ListActivity {
	static final String PLAYLIST_FILE = "Audio580160.playlist";

	String trackUrl;

	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoNote;
	String infoUrl;

	boolean infoShown;

	final Handler handler = new Handler();

	Runnable lookupTimeout;

	List<AudioItem> items = new ArrayList<>();

	ArrayAdapter<String> adapter;

	final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// no saved playlist yet: expand the sample one and save it for the next start
			if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
				Playlist playlist = new Playlist();

				playlist.id = "audio580160";

				playlist.name = getString(R.string.app_name);

				Audio580160_PlaylistManager.setCurrentPlaylist(playlist);

				startService(AudioScreen.expandIntent(Audio580160.this, Audio580160_PlaylistManager.class,
						Audio580160_PlaylistManager.getPrefix(), PLAYLIST_FILE));
			}
			else {
				showTracks(Audio580160_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);

		setListAdapter(adapter);

		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver,
				AudioScreen.playlistFilter(Audio580160_PlaylistManager.getPrefix()));

		startService(Audio580160_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);

		handler.removeCallbacksAndMessages(null);

		super.onDestroy();
	}

	void showTracks(Playlist playlist) {
		if (playlist == null) {
			return;
		}

		items = new ArrayList<>(playlist.tracks);

		adapter.clear();

		for (AudioItem item : items) {
			adapter.add(item.title);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		AudioItem item = items.get(position);

		showDialog(3);

		lookupTimeout = new Audio580160$18(this, item);

		handler.postDelayed(lookupTimeout, AudioScreen.LOOKUP_TIMEOUT_MILLIS);

		final Audio580160 audio = this;

		TrackLookup.lookup(item.url, new Audio580160$16(this, item), () -> {
			access$5300(audio);

			new Audio580160$19(audio).run();
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			return AudioScreen.progressDialog(this);
		}

		if (id == 2) {
			int[] hints = {R.string.tag_title, R.string.tag_artist, R.string.tag_album, R.string.tag_year,
					R.string.tag_comment, R.string.tag_url};

			String[] values = {infoTitle, infoArtist, infoAlbum, infoYear, infoNote, infoUrl};

			return AudioScreen.tagDialog(this, hints, values, edited -> {
				if (edited != null) {
					infoTitle = edited[0];
					infoArtist = edited[1];
					infoAlbum = edited[2];
					infoYear = edited[3];
					infoNote = edited[4];
					infoUrl = edited[5];
				}

				infoShown = false;
			});
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Decodes the found tag for a new Audio580160$17; without a tag it gets null.
	 */
	static void access$3300(Audio580160 audio, AudioItem item, TrackInfo2 userAuthInfo) {
		Audio580160$17 callback = new Audio580160$17(audio, item);

		if (userAuthInfo != null) {
			userAuthInfo.decode(callback);
		}
		else {
			callback.onResult(null);
		}
	}

	/**
	 * Removes the lookup's pending timeout.
	 */
	static void access$5300(Audio580160 audio) {
		audio.handler.removeCallbacks(audio.lookupTimeout);
	}

	/**
	 * Shows the track's title as the screen's title.
	 */
	static void access$5100(Audio580160 audio) {
		audio.setTitle(audio.infoTitle);
	}

	/**
	 * Removes the previous dialog 2, so that showDialog(2) builds it from the new info.
	 */
	static void access$5500(Audio580160 audio) {
		audio.removeDialog(2);
	}
}
