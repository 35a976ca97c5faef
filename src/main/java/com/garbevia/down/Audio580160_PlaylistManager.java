/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reporting each
 * outcome through local broadcasts and writing a status name to shared preferences after each
 * status change. onHandleIntent dispatches on the intent action. Load reads a file through a
 * PlaylistLoader and checks its age. Expand builds a new Playlist from four string-array resources
 * plus the current playlist's metadata. Save writes the current playlist to a file. Cancellation
 * is applied in onStartCommand on the main thread, which is why loader, expander, cancelled and
 * status are volatile, and the static currentPlaylist is shared with other code through its static
 * accessors.
 */
package com.garbevia.down;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio580160_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built from this prefix; getPrefix returns it.
     */
    private static final String prefix = "com.garbevia.down.Audio580160.PlaylistManager.";
    // intent extras use a different prefix than actions and broadcasts
    private static final String extraPrefix = "com.garbevia.down.PlaylistManager.";

    /**
     * Replaced by a new loader on every load and every save; onStartCommand and onDestroy write
     * its state from the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so the playlist outlives any one service instance; a successful load or expand
     * replaces it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never cleared in the shown code, so later loads or expands queued
     * on the same instance also report cancellation.
     */
    private volatile boolean cancelled;


    /**
     * Mirrors the last value passed to setStatus; error and not-loaded broadcasts send its name as
     * EXTRA_STATUS, and onDestroy consults it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio580160_PlaylistManager() {
        super("Audio580160_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A missing or empty name fails before any loader is created; with a null name
                // broadcastError adds no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // The check runs after loadPlaylist returns, so a cancel that arrives during the
                // file read still suppresses the loaded broadcast.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {  //if we cancelled it, exit before sending broadcast
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result carries the status that loadPlaylist set, such as STALE or
                // NOT_FOUND, in the not-loaded broadcast.
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot of the static field, so a later setCurrentPlaylist call cannot
                // change which playlist this expansion reads.
                final Playlist currentList = currentPlaylist;
                if (currentList == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String currentPlaylistId = currentList.id;
                // Missing extras default to 0, and each id goes straight to getStringArray, so
                // every one must name a string-array resource.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag set and a non-empty name; a null filename passes this
                // test, and savePlaylist then reports ERROR_SAVING after the expanded broadcast.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // Stops before any resource work if a cancel arrived while this intent waited in
                // the queue.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
                Resources res = getResources();
                if (res != null) {
                    // The expander is stored in the field before expand runs, so a cancel on the
                    // main thread can reach it mid-expansion; the copied metadata keeps the id,
                    // name, author, description, image and version of the current playlist.
                    this.expander = new Playlist.PlaylistExpander(currentList.id, currentList.name);
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);

                    expander.author = currentList.author;
                    expander.description = currentList.description;
                    expander.imageUrl = currentList.imageUrl;
                    expander.version = currentList.version;
                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                            .build();
                }

                // Checked after build, so a cancel that lands during expansion discards the
                // finished result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, which the broadcast below also
                    // makes currentPlaylist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        // The save runs after the expanded broadcast, so receivers see EXPANDED
                        // before SAVING and SAVED.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment; a null playlist ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Receivers tell failures apart by the EXTRA_STATUS name; the filename and playlist id extras
     * are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public static final String ACTION_SAVE = prefix + "action.SAVE";
    /**
     * Wraps the playlist in a new loader held in the field; a null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(playlist);
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here skips the error status and broadcast at the end of the
                    // method.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
    public static final String ACTION_EXPAND = prefix + "action.EXPAND";
    public static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";

    private static final String BROADCAST_ERROR = prefix + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
    public static final String STATUS_PREFS_NAME = "com.garbevia.down.Audio580160.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";


    public static String getPrefix() {
        return prefix;
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each status is persisted as well as kept in memory, so other components can follow progress
     * with readStatus without binding to the service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_KEY_STATUS, status);
    }

    private void writeStatus(String prefkey, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefkey, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // already updated when the broadcast that follows it is sent.
                editor.commit();
            }
        }
    }

    /**
     * Lets other code in the package replace the shared playlist that later expand and save
     * requests read.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio580160_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The shared playlist is replaced and AudioService is told before the broadcast goes out,
        // so receivers calling getCurrentPlaylist see the new one.
        currentPlaylist = playlist;
        AudioService.onPlaylistLoaded(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        try {
            // The time is taken before loading starts. With maxAge of one day (86,400,000 ms), a
            // timestamp 90,000,000 ms old gives STALE and a null result. A timestamp in the future
            // gives a negative age and also counts as STALE. A maxAge of 0 skips the check.
            long currentTime = System.currentTimeMillis();
            loader.load(this, filename);
            // If the loader was cancelled, the status stays LOADING and null is returned;
            // onHandleIntent then reports the cancellation.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long lastPlaylistAge = currentTime - loader.timestamp;
                if (maxAge > 0 && (lastPlaylistAge < 0 || lastPlaylistAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored; otherwise returns the stored name converted
     * back to the enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            currentStatus = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return currentStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * All three helpers read the persisted status, so they answer from the last value written
     * rather than from a live service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast method sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress its loader is left alone; otherwise a running or pending
        // loader is marked cancelled. A running or pending expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    public static final String ACTION_LOAD = prefix + "action.LOAD";
    public static final String ACTION_CANCEL = prefix + "action.CANCEL";

    static Intent createLoadIntent(Context context, String currentPlaylistFilename) {
        // An explicit intent aimed at this service; the zero maximum age means the loaded file is
        // never judged stale.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio580160_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, currentPlaylistFilename);
        // a maximum age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";

    private void broadcastPlaylistExpanded(Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches the loader or expander already working instead of waiting behind it. The
            // cancel intent is still passed to super and later reaches onHandleIntent, which does
            // nothing with it.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
