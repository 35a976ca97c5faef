/*
 * Lists a playlist by title and opens an editor for a tapped track's info, including a year field.
 * onCreate registers playlistReceiver and asks the playlist manager service to load PLAYLIST_FILE;
 * its broadcast either starts expansion of the sample playlist or lists the tracks through
 * showTracks. A tap shows progress dialog 3, posts a LookupTimeout and starts TrackLookup. A
 * decoded tag, via decodeTrackInfo and TrackInfoReceiver, or the timeout fills the shared info
 * fields and rebuilds dialog 2 from them, while a failed lookup cancels the timeout and toasts.
 * The dialog's callback writes edits back.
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
 * Lists this screen's playlist. A tapped track is looked up (dialog 3) and its info shown in
 * dialog 2.
 */
public class Audio580160 extends ListActivity {
	/**
	 * Given both to the load request and to the expansion request made when nothing was loaded.
	 */
	static final String PLAYLIST_FILE = "Audio580160.playlist";

	String lastErrorMessage;

	/**
	 * Written by TrackInfoReceiver or LookupTimeout, read when dialog 2 is built, and overwritten
	 * by its callback.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoNote;
	String infoUrl;

	boolean infoShown;

	final Handler handler = new Handler();

	/**
	 * Replaced on each tap; cancelLookupTimeout removes pending posts of exactly this instance.
	 */
	Runnable lookupTimeout;

	/**
	 * Adapter rows follow this list's order, so a clicked position indexes the matching track.
	 */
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
				// Every other action lists the manager's current playlist, and showTracks ignores
				// null.
				showTracks(Audio580160_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);

		setListAdapter(adapter);

		// Registered before the load request, so the answer broadcast has a receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver,
				AudioScreen.playlistFilter(Audio580160_PlaylistManager.getPrefix()));

		startService(Audio580160_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);

		// Null removes every pending callback, including a posted LookupTimeout, so no dialog
		// opens after destruction.
		handler.removeCallbacksAndMessages(null);

		super.onDestroy();
	}

	void showTracks(Playlist playlist) {
		if (playlist == null) {
			return;
		}

		items = new ArrayList<>(playlist.tracks);

		// Clearing first makes a repeated answer replace the rows; a 5-track playlist listed twice
		// still shows 5 rows.
		adapter.clear();

		for (AudioItem item : items) {
			adapter.add(item.title);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Position 1 picks items.get(1), the second track, since rows were added in items order.
		AudioItem item = items.get(position);

		showDialog(3);

		lookupTimeout = new LookupTimeout(this, item);

		// If no result cancels it within LOOKUP_TIMEOUT_MILLIS, LookupTimeout opens dialog 2 with
		// the item's own title and URL.
		handler.postDelayed(lookupTimeout, AudioScreen.LOOKUP_TIMEOUT_MILLIS);

		TrackLookup.lookup(item.url, new LookupListener(this, item), () -> {
			// Cancelling before the toast stops the timeout from opening dialog 2 after the
			// failure is reported.
			cancelLookupTimeout(this);

			new LookupFailure(this).run();
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog builds an id only when none is kept; removeDialog drops the kept one so a
		// later show rebuilds it.
		if (id == 3) {
			return AudioScreen.progressDialog(this);
		}

		if (id == 2) {
			int[] hints = {R.string.tag_title, R.string.tag_artist, R.string.tag_album, R.string.tag_year,
					R.string.tag_comment, R.string.tag_url};

			// Paired by index with hints: values[3], infoYear, is labelled tag_year.
			String[] values = {infoTitle, infoArtist, infoAlbum, infoYear, infoNote, infoUrl};

			return AudioScreen.tagDialog(this, hints, values, edited -> {
				// A null array leaves the fields unchanged; infoShown is cleared in both cases.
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
	 * Decodes the found tag for a new TrackInfoReceiver; without a tag it gets null.
	 */
	static void decodeTrackInfo(Audio580160 audio, AudioItem item, TrackTag trackInfo) {
		// The receiver keeps the tapped item, so title and URL come from that track.
		TrackInfoReceiver callback = new TrackInfoReceiver(audio, item);

		if (trackInfo != null) {
			trackInfo.decode(callback);
		}
		else {
			callback.onResult(null);
		}
	}

	/**
	 * Removes the lookup's pending timeout.
	 */
	static void cancelLookupTimeout(Audio580160 audio) {
		audio.handler.removeCallbacks(audio.lookupTimeout);
	}

	/**
	 * Shows the track's title as the screen's title.
	 */
	static void showTrackTitle(Audio580160 audio) {
		audio.setTitle(audio.infoTitle);
	}

	/**
	 * Removes the previous dialog 2, so that showDialog(2) builds it from the new info.
	 */
	static void removeTagDialog(Audio580160 audio) {
		audio.removeDialog(2);
	}

	/**
	 * Holds the activity and item so that track results can be forwarded to Audio580160.decodeTrackInfo.
	 */
	static final class LookupListener implements TrackLookup.TrackListener {
		final Audio580160 audio;
		final AudioItem item;

		LookupListener(Audio580160 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackTag trackInfo) {
			Audio580160.decodeTrackInfo(audio, item, trackInfo);
		}

		@Override
		public final void onError(String message, int code) {
			// Only codes -3 and -1 store the message. Every other status code is ignored.
			if (code == -3 || code == -1) {
				audio.lastErrorMessage = message;
			}
		}
	}

	static final class TrackInfoReceiver implements TrackInfoCallback {
		final Audio580160 audio;
		final AudioItem item;

		TrackInfoReceiver(Audio580160 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onResult(TrackInfo trackInfo) {
			// Removing dialog 3 lets the next tap build a fresh progress dialog.
			audio.removeDialog(3);

			Audio580160.cancelLookupTimeout(audio);

			// The title always comes from the playlist item, and the note is always reset to
			// empty.
			audio.infoTitle = item.title;

			// A null result blanks artist, album and year so an earlier track's values do not
			// remain.
			if (trackInfo != null) {
				audio.infoArtist = trackInfo.artist;

				audio.infoAlbum = trackInfo.album;

				audio.infoYear = trackInfo.year;
			}
			else {
				audio.infoArtist = "";

				audio.infoAlbum = "";

				audio.infoYear = "";
			}

			audio.infoNote = "";

			audio.infoUrl = item.url;

			Audio580160.showTrackTitle(audio);

			audio.infoShown = true;

			// Must precede showDialog(2), or the dialog kept from an earlier track would show its
			// old values.
			Audio580160.removeTagDialog(audio);

			audio.showDialog(2);
		}
	}

	/**
	 * Same result as the null-info path of TrackInfoReceiver, except that removeTagDialog runs before the
	 * fields are filled.
	 */
	static final class LookupTimeout implements Runnable {
		final  Audio580160 audio;
		final  AudioItem item;
		LookupTimeout(Audio580160 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run() {

			audio.removeDialog(3);

			Audio580160.cancelLookupTimeout(audio);

			Audio580160.removeTagDialog(audio);

			audio.infoTitle = item.title;

			audio.infoArtist = "";

			audio.infoAlbum = "";

			audio.infoYear = "";

			audio.infoNote = "";

			audio.infoUrl = item.url;

			Audio580160.showTrackTitle(audio);

			audio.infoShown = true;

			audio.showDialog(2);
		}
	}

	static final class LookupFailure implements Runnable {
		final  Audio580160 audio;
		LookupFailure(Audio580160 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			// Only dialog 3 is removed here, so dialog 2 does not open on this path.
			audio.removeDialog(3);

			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
