package com.garbevia.down;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Each step
 * is written to a shared preference so other components can check progress through the static
 * is... methods, and each result is sent through LocalBroadcastManager.
 */
public class Audio580154_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread. setStatus keeps it equal to the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by the CANCEL action on the main thread. The worker checks it after loading and
     * before expanding.
     */
    private volatile boolean cancelled;//to interrupt operations

    /**
     * Holds the loader of the running load or save so that cancel and onDestroy can reach it. Each
     * load or save replaces it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    private volatile Playlist.PlaylistExpander playlistExpander;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    //current playlist, shared after loading or expanding
    private static Playlist currentPlaylist;

    public static final String ACTION_PLAYLISTMANAGER_PREFIX = "com.garbevia.down.Audio580154.PlaylistManager.";

    public static final String ACTION_PLAYLISTMANAGER_LOAD = ACTION_PLAYLISTMANAGER_PREFIX + "action.LOAD";

    public static final String ACTION_PLAYLISTMANAGER_CANCEL = ACTION_PLAYLISTMANAGER_PREFIX + "action.CANCEL";

    public static final String EXTRA_PLAYLISTMANAGER_PREFIX = "com.garbevia.down.PlaylistManager.";

    public static final String EXTRA_FILENAME = EXTRA_PLAYLISTMANAGER_PREFIX + "extra.FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PLAYLISTMANAGER_PREFIX + "extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PLAYLISTMANAGER_PREFIX + "extra.PLAYLIST_ID";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Built on the action prefix, so getActionPrefix also covers every broadcast action.
     */
    public static final String BROADCAST_PLAYLISTMANAGER_PREFIX = ACTION_PLAYLISTMANAGER_PREFIX + "broadcast.";

    //status messages
    public static final String BROADCAST_PLAYLISTMANAGER_PLAYLIST_LOADED = BROADCAST_PLAYLISTMANAGER_PREFIX + "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLISTMANAGER_PLAYLIST_NOT_LOADED = BROADCAST_PLAYLISTMANAGER_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLISTMANAGER_PLAYLIST_EXPANDED = BROADCAST_PLAYLISTMANAGER_PREFIX + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLISTMANAGER_PLAYLIST_SAVED = BROADCAST_PLAYLISTMANAGER_PREFIX + "PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLISTMANAGER_ERROR = BROADCAST_PLAYLISTMANAGER_PREFIX + "ERROR";

    public static final String EXTRA_STATUS = EXTRA_PLAYLISTMANAGER_PREFIX + "extra.STATUS";

    private static final String ACTION_PLAYLISTMANAGER_EXPAND = ACTION_PLAYLISTMANAGER_PREFIX + "action.EXPAND";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PLAYLISTMANAGER_PREFIX + "extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PLAYLISTMANAGER_PREFIX + "extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PLAYLISTMANAGER_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PLAYLISTMANAGER_PREFIX + "extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PLAYLISTMANAGER_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_PLAYLISTMANAGER_SAVE = ACTION_PLAYLISTMANAGER_PREFIX + "action.SAVE";

    public Audio580154_PlaylistManager() {
        super("Audio580154_PlaylistManager");
    }

    /**
     * Creates intent that will load the playlist.
     *
     * @return  Intent
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_PLAYLISTMANAGER_LOAD, null, context, Audio580154_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        //zero means load playlist no matter how long ago it was saved
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads playlist from an internal file.
     *
     * @param fileName  name of internal file
     * @param maxAgeMillisecs  maximum age accepted, zero or less for any age
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Kept in the field rather than a local so that a CANCEL arriving mid-load can set its
        // state.
        playlistStore = new Playlist.PlaylistLoader();

        try {
            // Taken before loading, so time spent reading the file does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();

            playlistStore.load(this, fileName);

            // On cancel nothing is set here and the status stays LOADING; a failure sets
            // ERROR_LOADING. Null is returned for both.
            if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                // check last modified time to see if it is expired
                long lastModified = playlistStore.timestamp;

                long elapsed = now - lastModified;

                // A negative elapsed time (timestamp ahead of the clock) is rejected unless
                // any age is allowed. Example: maxAge 86,400,000 ms and saved 25 hours ago
                // gives elapsed 90,000,000, which is STALE.
                if (maxAgeMillisecs <= 0 || (elapsed >= 0 && elapsed <= maxAgeMillisecs)) {
                    playlist = playlistStore.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                }
                else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            else if (playlistStore.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Determines whether playlist status is the expanding state
     *
     * @param contextWrapper    for accessing the preference
     * @return true if an expand operation is already running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether playlist status is any of loading or expanding states
     *
     * @param contextWrapper    for acccessing the preference
     * @return true if a load or expand operation is already running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        //take the easy way out by monitoring the status
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether playlist status is any of saving or expanding states
     *
     * @param contextWrapper    for acccessing the preference
     * @return true if a save or expand operation is already running.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the playlist status from the shared preference.
     *
     * @param contextWrapper    for accessing the preference
     * @return playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This preference file name must match the one in savePref, or reads and writes diverge.
        SharedPreferences sp = contextWrapper.getSharedPreferences("com.garbevia.down.Audio580154.PlaylistManager", Context.MODE_PRIVATE);

        // A missing key gives UNKNOWN. valueOf throws IllegalArgumentException if the stored text
        // is not a PlaylistStatus name.
        if (sp != null && sp.contains(PREF_STATUS)) {
            String statusString = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    /**
     * @return prefix of the actions and broadcasts of this service
     */
    public static String getActionPrefix() {
        return ACTION_PLAYLISTMANAGER_PREFIX;
    }

    /**
     * Sets current playlist so can be used elsewhere after it is loaded.
     *
     * @param playlist  playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is never cancelled here. Only a pending or running load is stopped,
        // by setting its state directly.
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            // a save is non-interruptible
            if (playlistStore.isPending() || playlistStore.isRunning()) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Interrupts or stops the intent service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL can reach work already
        // running in onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_PLAYLISTMANAGER_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is still queued here and reaches the empty CANCEL branch of
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_PLAYLISTMANAGER_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // When the extra is absent the default is 24 h = 86,400,000 ms. createLoadIntent
                // always passes 0, meaning any age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);

                    // && binds tighter than ||, so any one of the three cancellation sources
                    // counts.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())) {
                        //cancelled while loading
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        sendErrorBroadcast(fileName, null);
                    }
                    else {
                        // Null without cancellation means loadPlaylist rejected the file. The
                        // status extra carries the status it left.
                        if (playlist == null) {
                            //could not load
                            final Intent notLoadedIntent = new Intent();

                            notLoadedIntent.setAction(BROADCAST_PLAYLISTMANAGER_PLAYLIST_NOT_LOADED);

                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            //status
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());

                            //additional
                            notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);

                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                        else {
                            broadcastPlaylistLoaded(playlist, fileName);
                        }
                    }
                }
                else {//is empty or null
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    sendErrorBroadcast(fileName, null);
                }
            }
            else if (ACTION_PLAYLISTMANAGER_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot so that a concurrent setCurrentPlaylist cannot swap the playlist in the
                // middle of expanding.
                final Playlist oldPlaylist = currentPlaylist;

                if (oldPlaylist != null) {
                    Playlist playlist = null;

                    final String oldPlaylistId = oldPlaylist.id;

                    // Zero is never a valid resource id. getStringArray throws
                    // Resources.NotFoundException if any of these four extras is missing.
                    int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String newFileName = intent.getStringExtra(EXTRA_FILENAME);

                    boolean saveAfterExpanding = false;

                    // Only an empty name turns saving off. A null name still reads the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(newFileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        sendErrorBroadcast(null, oldPlaylistId);

                        return;
                    }
                    else {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field so that CANCEL or onDestroy can stop
                            // addTracks or build.
                            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

                            String[] fileNames = resources.getStringArray(fileNamesResId);

                            String[] titles = resources.getStringArray(titlesResId);

                            String[] descriptions = resources.getStringArray(descriptionsResId);

                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            //copy old attributes
                            playlistExpander.description = oldPlaylist.description;

                            playlistExpander.author = oldPlaylist.author;

                            playlistExpander.category = oldPlaylist.category;

                            playlistExpander.imageUrl = oldPlaylist.imageUrl;

                            //build the expanded playlist from the resource arrays
                            playlist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }

                    // Checked after building, so a cancel during the build reports
                    // CANCELLED_EXPANDING even if a playlist was produced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        //cancelled while expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        sendErrorBroadcast(null, oldPlaylistId);
                    }
                    else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Receives the new playlist. currentPlaylist is switched to it only
                            // inside broadcastPlaylistExpanded.
                            AudioService.onPlaylistExpanded(playlist);

                            broadcastPlaylistExpanded(playlist);

                            // Runs in the same intent, so the status moves from EXPANDED to
                            // SAVING, then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                //save it
                                savePlaylist(playlist, newFileName);
                            }
                        }
                        else {
                            //could not expand
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            sendErrorBroadcast(null, oldPlaylistId);
                        }
                    }
                }
                else {
                    //nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    sendErrorBroadcast(null, null);
                }
            }
            else if (ACTION_PLAYLISTMANAGER_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                //save to internal file
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever currentPlaylist holds when this intent is handled. Null gives
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            }
            else if (ACTION_PLAYLISTMANAGER_CANCEL.equals(action)) {
                //handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        boolean noSave = playlist == null || fileName == null || "".equals(fileName);

        if (noSave) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            sendErrorBroadcast(fileName, null);
        }
        else {
            // Needed again for the path coming from EXPAND, where the status is still EXPANDED.
            // onDestroy reads SAVING so that it does not interrupt the save.
            setStatus(PlaylistStatus.SAVING);

            //next, create loader wrapping playlist
            playlistStore = new Playlist.PlaylistLoader(playlist);

            //save it
            try {
                playlistStore.save(this, fileName);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(fileName);
            }
            catch (FileNotFoundException ioe) {
                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);

                sendErrorBroadcast(fileName, null);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);

                sendErrorBroadcast(fileName, null);
            }
        }
    }

    /**
     * @param fileName  name of internal file in which playlist was saved
     */
    private void broadcastPlaylistSaved(String fileName) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLISTMANAGER_PLAYLIST_SAVED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        //additional
        intent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts change in status by setting result in intent extra and broadcasting it.
     *
     * @param fileName  name of file, if any, playlist was loaded from or saved to
     * @param playlistId    ID of playlist that was expanded
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLISTMANAGER_ERROR);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        //status
        intent.putExtra(EXTRA_STATUS, status.name());

        //additional
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the status indicating the last action performed by service.  Used, for instance, to
     * determine if an action is currently in progress so do not interrupt
     *
     * @param status    status in progress or just completed
     */
    private void setStatus(PlaylistStatus status) {
        // The field comes first for in-process readers, and the preference second for the static
        // readStatus.
        this.status = status;

        savePref(PREF_STATUS, status);
    }

    /**
     * Saves the status indicating the last action performed by service.  Used, for instance, to
     * determine if an action is currently in progress so do not interrupt
     *
     * @param key   key
     * @param status    status in progress or just completed
     */
    private void savePref(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences("com.garbevia.down.Audio580154.PlaylistManager", Context.MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString(key, status.name());

                // commit writes synchronously on the worker thread, so readStatus sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLISTMANAGER_PLAYLIST_EXPANDED);

            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before sending, so receivers calling getCurrentPlaylist get the expanded
            // playlist.
            currentPlaylist = playlist;

            //additional
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * @param playlist  playlist that was loaded
     * @param fileName  name of internal storage file playlist was loaded from
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
        if (playlist != null) {
            final Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLISTMANAGER_PLAYLIST_LOADED);

            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before sending, so receivers calling getCurrentPlaylist get the loaded playlist.
            currentPlaylist = playlist;

            // Only a load that was not cancelled reaches here.
            AudioService.onPlaylistLoaded(playlist);

            //additional
            intent.putExtra(EXTRA_FILENAME, fileName);

            //additional
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * @return playlist used by playlist loader/saver
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
