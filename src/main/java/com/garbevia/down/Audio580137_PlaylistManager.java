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
 * Manages the saving, loading, and expansion of {@link Playlist}s.
 *
 * <p>Status updates related to the loading, saving, and expanding of {@code Playlist}s are
 * broadcast to the rest of the application. Failures are broadcast as well as successes.
 *
 * <p>An {@code Intent} for loading a {@code Playlist} is created with
 * {@link #createLoadIntent createLoadIntent()}. Once constructed, call
 * {@code Context.startService()}, supplying the {@code Intent}.
 */
public class Audio580137_PlaylistManager extends IntentService {

    /** The {@code Loader} that loads {@link Playlist}s from files and saves them to files. */
    private volatile Playlist.PlaylistLoader loader;

    /** The {@code Expander} that expands {@link Playlist}s. */
    private volatile Playlist.PlaylistExpander expander;

    /** Whether this {@code IntentService} has been cancelled. */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The application's {@code LocalBroadcastManager}.
     *
     * <p>It is the broadcasting of this {@code Manager} that sends status messages to the rest of
     * the application.
     */
    private LocalBroadcastManager localBroadcastManager;

    /** The {@code Playlist} that is currently loaded. */
    private static Playlist currentPlaylist;

    /**
     * The name to give to this {@code IntentService}; used for debugging purposes.
     */
    private static final String NAME = "Audio580137_PlaylistManager";

    /** Prefix for all actions broadcast by this {@code Manager}. */
    private static final String ACTION_PREFIX
                                    = "com.garbevia.down.Audio580137.PlaylistManager.";

    /** Prefix for all extras used by this {@code Manager}. */
    private static final String EXTRA_PREFIX
                                    = "com.garbevia.down.PlaylistManager.";

    /**
     * Action to load the {@link Playlist} of the specified name.
     */
    private static final String ACTION_LOAD
                                    = ACTION_PREFIX + "action.LOAD";

    /**
     * Action to expand the specified {@link Playlist}.
     */
    private static final String ACTION_EXPAND
                                    = ACTION_PREFIX + "action.EXPAND";

    /**
     * Action to save the current {@link Playlist}.
     */
    private static final String ACTION_SAVE
                                    = ACTION_PREFIX + "action.SAVE";

    /**
     * Action to cancel the current operation.
     */
    private static final String ACTION_CANCEL
                                    = ACTION_PREFIX + "action.CANCEL";

    /**
     * Result broadcast after the current {@link Playlist} has been expanded.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED
                                    = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast after the current {@link Playlist} has been saved to a file.
     */
    private static final String BROADCAST_PLAYLIST_SAVED
                                    = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Result broadcast after a specified {@link Playlist} is loaded.
     */
    private static final String BROADCAST_PLAYLIST_LOADED
                                    = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Status broadcast when an attempt to load the specified {@link Playlist} is unsuccessful.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED
                                    = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /** Status broadcast when an operation fails or is cancelled. */
    private static final String BROADCAST_ERROR
                                    = ACTION_PREFIX + "broadcast.ERROR";

    /** Preferences key for this {@code PlaylistManager}. */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    /** {@code SharedPreferences} key for the playlist status value. */
    private static final String PREFS_KEY_STATUS = "STATUS";

    /** Extra to store the name of the {@link Playlist}'s file. */
    private static final String EXTRA_FILENAME
                                    = EXTRA_PREFIX + "extra.FILENAME";

    /** Extra to store a {@link Playlist}'s ID. */
    private static final String EXTRA_PLAYLIST_ID
                                    = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Extra to store the resource ID of a {@link Playlist}'s
     * {@code [resources]}.files array.
     */
    static final String EXTRA_FILES_RES_ID
                                    = EXTRA_PREFIX + "extra.FILES_RES_ID";

    /**
     * Extra to store the resource ID of a {@link Playlist}'s
     * {@code [resources]}.titles array.
     */
    static final String EXTRA_TITLES_RES_ID
                                    = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    /**
     * Extra to store the resource ID of a {@link Playlist}'s
     * {@code [resources]}.descriptions array.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID
                                    = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra to store the resource ID of a {@link Playlist}'s
     * {@code [resources]}.trackTypes array.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID
                                    = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Extra to indicate whether to save a {@link Playlist} after expanding it.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING
                                    = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Extra to indicate a {@link Playlist}'s maximum age (in milliseconds),
     * before it is considered stale (i.e., unusable)
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
                                    = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /** Extra to store the status of the {@link Playlist}. */
    private static final String EXTRA_STATUS
                                    = EXTRA_PREFIX + "extra.STATUS";

    /**
     * The {@code Manager} constructor.
     *
     * <p>The argument supplied to the superclass's constructor is used for debugging purposes.
     */
    public Audio580137_PlaylistManager() {
        super(NAME);
    }//PlaylistManager()

    /**
     * Handles {@code intent} by loading, expanding, or saving a {@link Playlist}.
     *
     * @param intent  One of this application's various {@code Intent}s.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        // Intents with no action are ignored, and status is left as it was.
        if (intent == null || (action = intent.getAction()) == null) {
            return;
        }//if

        if (ACTION_LOAD.equals(action)) {
            // Status becomes LOADING before the filename is checked, so an empty name moves it
            // straight from LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String fileName
                    = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra defaults to one day; createLoadIntent always passes 0, which turns
            // off the age check in loadPlaylist.
            long maxAgeMillisecs
                    = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // Null and empty names are handled alike; broadcastError adds no filename extra when
            // the name is null.
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }//if

            // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING) and
            // returns null on any failure; the checks below only choose which broadcast to send.
            Playlist newPlaylist
                    = loadPlaylist(fileName, maxAgeMillisecs);
            //If this manager has been cancelled, the new Playlist should be discarded.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                // Cancellation wins over a successful load: the new playlist is dropped and
                // currentPlaylist keeps its old value. The loader and expander flags are checked
                // too, because onStartCommand and onDestroy mark them from outside this worker
                // thread.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
            }//if
            else if (newPlaylist != null) {
                // broadcastPlaylistLoaded is also where newPlaylist becomes currentPlaylist.
                broadcastPlaylistLoaded(newPlaylist, fileName);
            }//if
            else {
                // The status left by loadPlaylist, such as STALE or NOT_FOUND, is sent with this
                // broadcast so receivers can tell why the load failed.
                broadcastPlaylistNotLoaded(fileName);
            }//else
        }//if
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Reads the static field once, so this whole expansion works on one playlist even if
            // setCurrentPlaylist runs meanwhile.
            Playlist currentPlaylist
                                    = Audio580137_PlaylistManager.currentPlaylist;
            String playlistId
                                    = currentPlaylist != null? currentPlaylist.id: null;
            Playlist expandedPlaylist
                                    = null;
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }//if

            // All four resource IDs are required. A missing one reads as 0, and getStringArray
            // rejects that with Resources.NotFoundException.
            int filesResId
                                    = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId
                                    = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId
                                    = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId
                                    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName
                                    = intent.getStringExtra(EXTRA_FILENAME);
            // Saving after expansion needs both the flag and a non-empty name. A null name passes
            // this test, but savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding
                                    = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            //If this manager has been cancelled, the new Playlist should be discarded.
            if (cancelled) {
                // Cancelled before expansion starts, so nothing is built for this request. The id
                // reported is that of the unexpanded playlist.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            }//if
            Resources res = getResources();
            if (res != null) {
                // Kept in the field so onStartCommand and onDestroy can cancel it while
                // expand() is running.
                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);

                //Copy the Playlist's standard fields.
                expander.source=currentPlaylist.source;
                expander.author=currentPlaylist.author;
                expander.category=currentPlaylist.category;
                expander.version=currentPlaylist.version;
                // expand() runs on this worker thread; a null result falls through to
                // ERROR_EXPANDING below.
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                                           .build();
            }//if

            //If this application has been cancelled, the new Playlist should be discarded.
            if (expander!= null && expander.isCancelled()) {
                // A cancel during expand() takes precedence, and any result it produced is
                // discarded.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }//if
            else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, which also becomes currentPlaylist
                // in broadcastPlaylistExpanded on the next line.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastPlaylistExpanded(expandedPlaylist);
                if (saveAfterExpanding) {
                    // Runs after the expanded broadcast, so by now the static currentPlaylist is
                    // already the expanded playlist.
                    savePlaylist(expandedPlaylist, fileName);
                }//if
            }//if
            else {
                // Reached when resources were unavailable or expansion produced no playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }//else
        }//if
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again and ends in SAVED or ERROR_SAVING. A null
            // currentPlaylist or a missing name gives ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            String fileName
                    = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever the static currentPlaylist holds when this intent runs, meaning the
            // last playlist loaded, expanded or set.
            savePlaylist(currentPlaylist, fileName);
        }//else if
        else if (ACTION_CANCEL.equals(action)) {
            //The cancelation process begins in onStartCommand.
        }//else if
    }//onHandleIntent

    /**
     * Loads the saved {@link Playlist} {@code fileName}.
     *
     * @param   fileName  The name of the {@code Playlist}'s file.
     * @param maxAgeMillisecs The maximum age (in milliseconds) that a {@link Playlist}
     *                        can be before it is considered stale and unusable.
     *
     * @return  The {@code Playlist} stored in {@code fileName}, or {@code null} if it could not
     *          be loaded.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        // Kept in the field so a cancel arriving through onStartCommand can reach the running
        // load.
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        PlaylistStatus loadStatus;
        try {
            // Taken before loading, so age is measured from the start of this request rather than
            // from when the read finished.
            long loadStartTime
                                    = System.currentTimeMillis();
            loader.load(this, fileName);

            // A cancelled or failed load returns null. A cancelled one leaves the status unchanged
            // here; a failed one is ERROR_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }//if
                return playlist;
            }//if

            // Age of the stored data at request start. It is negative when the stored timestamp is
            // later than the start time.
            long loaderAge
                                    = loadStartTime - loader.timestamp;
            // A max age of 0 or less turns the check off. Otherwise, for example, data stamped 25
            // hours before the start is 90,000,000 ms old, over the 86,400,000 ms default, so it
            // is STALE. A negative age is STALE too.
            if (maxAgeMillisecs > 0
                                    && (loaderAge < 0 || loaderAge > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            else {
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }//else
            return playlist;
        }
        catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND rather than ERROR_LOADING. This catch must
            // stay first, because FileNotFoundException is an IOException.
            loadStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e) {
            e.printStackTrace();
            loadStatus = PlaylistStatus.ERROR_LOADING;
        }//catch

        // Only the exception paths reach here, and playlist is still null.
        setStatus(loadStatus);
        return playlist;
    }//loadPlaylist()


    //Returns the PlaylistStatus for the specified Context.
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Reads the same preferences file that saveStatus writes, so other components can see the
        // status without a manager instance.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            // A stored string that is not a PlaylistStatus name makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
                                                            PlaylistStatus.UNKNOWN.name()));
        }//if

        return status;
    }//getStatus()


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the playlist that ACTION_EXPAND and ACTION_SAVE work on. The field is static, so every
     * instance shares it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the specified {@link Playlist} to a file with the specified {@code fileName}.
     *
     * @param   playlist  The {@code Playlist} to save.
     * @param   fileName  The name of the file in which to save {@code playlist}.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Rejected inputs report ERROR_SAVING without status ever becoming SAVING in this method.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }//if

        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field, so a later cancel reaches this save. onDestroy leaves it
        // alone while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            // Status becomes SAVED only after save returns. Only IOException is caught here.
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        }//try
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }//catch
    }//savePlaylist


    //Sets the PlaylistStatus of this PlaylistManager to status.
    private void setStatus(PlaylistStatus status) {
        // The field is set first, then the preferences. Broadcasts read the field, while other
        // classes read the preferences through getStatus.
        this.status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }//setStatus()


    //Saves the specified PlaylistStatus under the specified key.
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on this worker thread, so getStatus sees the new
                // value as soon as this returns.
                editor.commit();
            }//if
        }//if
    }//saveStatus()


    /**
     * Broadcasts the {@link #BROADCAST_PLAYLIST_SAVED} broadcast if a {@link Playlist}
     * was successfully saved.
     *
     * <p>The name of the file in which the {@code Playlist} was saved is included in the broadcast.
     *
     * @param   fileName  The name of the {@code Playlist}'s file.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);

        localBroadcastManager.sendBroadcast(intent);
    }//broadcastPlaylistSaved()


    /**
     * Broadcasts the {@link #BROADCAST_PLAYLIST_LOADED} broadcast along with {@code playlist}.
     *
     * @param   playlist    The most recently loaded {@link Playlist}.
     * @param   fileName    The name of the file from which {@code playlist} was loaded.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // This is where a loaded playlist becomes current; a cancelled load never reaches here.
        currentPlaylist = playlist;
        // AudioService is told before the loaded broadcast is sent.
        AudioService.onPlaylistLoaded(playlist);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        localBroadcastManager.sendBroadcast(intent);
    }//broadcastPlaylistLoaded()


    /**
     * Broadcasts the {@link #BROADCAST_PLAYLIST_EXPANDED} broadcast, along with {@code playlist}.
     *
     * @param   playlist  The most recently created {@link Playlist}.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An expanded playlist replaces the current one here, before the id is added.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        localBroadcastManager.sendBroadcast(intent);
    }//broadcastPlaylistExpanded()


    /**
     * Broadcasts the {@link #BROADCAST_PLAYLIST_NOT_LOADED} broadcast if a specified
     * {@link Playlist} is not loaded.
     *
     * <p>The current status is included with the broadcast.
     *
     * @param   fileName  The name of the {@code Playlist}'s file.
     */
    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the instance field, which holds the last status set by this instance.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);

        localBroadcastManager.sendBroadcast(intent);
    }//broadcastPlaylistNotLoaded()


    /**
     * Broadcasts the {@link #BROADCAST_ERROR} broadcast to indicate that an operation has failed
     * or has been cancelled.
     *
     * <p>The broadcast includes the current status. Either
     * {@code currentFileName} or {@code playlistId}, or both, may be broadcast, depending on
     * whether this {@code IntentService} is operating on a file, on a {@code Playlist} in memory,
     * or both.
     *
     * @param   currentFileName    The name of the file that this {@code IntentService} is operating on
     *                             when the error occurs; {@code null} if it is not operating on a
     *                             file.
     * @param   playlistId          The ID of the {@code Playlist} that this {@code IntentService} is
     *                              operating on when the error occurs; {@code null} if it is not
     *                              operating on a {@code Playlist} in memory.
     */
    private void broadcastError(String currentFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A null filename or id is left out of the intent instead of being added as a null extra.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (currentFileName != null) {
            intent.putExtra(EXTRA_FILENAME, currentFileName);
        }//if
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }//if

        localBroadcastManager.sendBroadcast(intent);
    }//broadcastError()


    /**
     * Creates an {@code Intent} that will load the specified {@code Playlist}.
     *
     * @param   context  This application's {@code Context}.
     * @param   fileName  The name of the {@code Playlist}'s file.
     *
     * @return  The {@code Intent} for loading {@code Playlist} {@code fileName}.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent
                = new Intent(ACTION_LOAD, null, context, Audio580137_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // loadPlaylist checks age only when the value is positive, so loads started here never
        // report STALE.
        intent.putExtra(Audio580137_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); //0L effectively disables this.

        return intent;
    }//createLoadIntent()


    /**
     * Returns the {@code Playlist} that is currently loaded.
     *
     * @return  The {@code Playlist} that is currently loaded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }//getCurrentPlaylist


    /**
     * Provides default ({@code package}) access to {@code Playlist} expansion status.
     *
     * @return  {@code true}, if a {@code Playlist} is currently being expanded;
     *          {@code false}, if not.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Read from SharedPreferences, so this reflects the last status written, even after the
        // service has stopped.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }//isExpanding()


    /**
     * Provides default ({@code package}) access to {@code IntentService} status, in order to make
     * it easier for other classes to check for loading and/or expansion operations.
     *
     * @param   context  The {@code ContextWrapper} to use to access the status.
     *
     * @return  {@code true}, if this {@code PlaylistManager} is currently loading or expanding a
     *          {@link Playlist}.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }//isLoadingOrExpanding()


    /**
     * Provides default (package) access to {@code IntentService} status, in order to make it
     * easier for other classes to check for saving and/or expansion operations.
     *
     * @param   context  The {@code ContextWrapper} to use to access the status.
     *
     * @return  {@code true}, if this {@code PlaylistManager} is currently saving or expanding a
     *          {@link Playlist}.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }//isSavingOrExpanding()


    /**
     * Gets the {@code LocalBroadcastManager} and stores it in {@code localBroadcastManager}.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any broadcast; onHandleIntent only runs after onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }//onCreate()


    /**
     * A running save is left to finish. A running or pending load is marked CANCELLED, and a
     * running or pending expansion is cancelled.
     */
    @Override
    public void onDestroy() {
        //Only stop the loader if it is not saving a Playlist.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }//if
            }//if
        }//if
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }//if
        }//if

        super.onDestroy();
    }//onDestroy()


  /**
   * Allows {@code loader} and {@code expander} to be stopped in the event that this
   * {@code Manager} is cancelled.
   */
  @Override
  public int onStartCommand(Intent    intent,
                            int       flags,
                            int       startId) {

    // Runs when the intent arrives, before it is queued, so the cancel reaches a load or expansion
    // still running on the worker thread. The queued cancel intent later does nothing in
    // onHandleIntent.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      // Never reset, so any load or expand still queued on this instance is discarded as well.
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }//if
      if (expander != null) {
        expander.cancel();
      }//if

      // Stopping leads to onDestroy, which checks the loader and expander again.
      stopSelf();
    }//if

    // The cancel intent is passed on and queued like any other intent.
    return super.onStartCommand(intent, flags, startId);
  }//onStartCommand()
}//PlaylistManager
