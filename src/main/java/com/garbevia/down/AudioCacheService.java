/*
 * Runs a bound, startable Android service that owns the active audio cache map, starts audio
 * downloads and keeps named cache files loaded and saved through separate loader, saver and
 * updater services. Those services and the file downloader report back through local broadcasts,
 * which four inner receivers turn into changes on the current map and into the service's own
 * AudioCache broadcasts. The current map and its name, the static name-to-map registry, the
 * in-flight load and save names, and the pending URI set with its active count form the shared
 * state that every path updates. A status change stamps a change time, and the save that follows
 * the last finished download or a destroy compares it with the last save time. onCreate must run
 * before any broadcast is sent, because it obtains the broadcast manager and registers the
 * receivers.
 */
package com.garbevia.down;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.garbevia.down.CacheItem.CacheState;
import com.garbevia.down.FileDeleteTask.ResultCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi for bound clients through the binder from onBind, and also acts on
 * start intents in onStartCommand; both routes work on the same current map.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Obtained in onCreate and used for every send and receiver registration, so no broadcast can
     * be sent before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * A static registry of cache maps keyed by cache name, shared by every instance of the service
     * in the process; it is created lazily on the first registerCache call with a non-empty name,
     * so it stays null until then.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * The name of the cache file that currentCache belongs to; an empty name marks an unnamed map,
     * which switchCache merges into the next cache instead of saving it.
     */
    private String currentName = "";
    private AudioCacheMap currentCache;
    /**
     * hasChanges compares these two millisecond stamps: the status listener and the load handlers
     * set lastChangeTime, and a matching SAVED result sets lastSaveTime.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * The names of the save and load now in flight, or empty when idle; a second request for the
     * same name is dropped, and a result broadcast is handled only when its name matches.
     */
    private String savingName, loadingName;
    /**
     * A cache name to load once the running save ends; the saver receiver starts it, and it is
     * cleared when a loader starts or finishes loading that same name.
     */
    private String queuedName = "";

    /**
     * Turns the map's report of a removed entry into a DELETED broadcast with key and path on
     * success, or into an ERROR broadcast carrying the localized message built from the path.
     */
    private AudioCacheMap.EntryListener entryListener = new AudioCacheMap.EntryListener() {
        @Override
        public void onEntryRemoved(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attached to whichever map is current; each status change counts as an unsaved change, is
     * broadcast as STATUS_CHANGE with the enum constant's name, and is then passed to the external
     * listener if one is set.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheState status) {
            // This stamp makes hasChanges true until a later SAVED result, so saveIfChanged will
            // write the map.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.garbevia.down.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.garbevia.down.extra.STATUS", status.name());
            intent.putExtra("com.garbevia.down.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged (key, status);
            }
        }
    };

    private NotificationManager nm;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The single listener set through setStatusListener; setting another replaces it and null
     * stops forwarding.
     */
    private AudioCacheApi.StatusListener externalStatusListener;
    /**
     * Counts downloads that showForeground started and that have not yet ended; when a completion,
     * cancel or error brings it to zero or below it is reset to 0, the map is saved if changed and
     * the foreground notification is removed.
     */
    private int activeCount;
    /**
     * URIs whose download outcome should lower activeCount; the set is created on first add and
     * dropped back to null once emptied, so null means nothing is pending.
     */
    private Set<String> pendingUris;

    /**
     * Builds a map at construction so the field is set before onCreate; the status listener is
     * only attached in onCreate.
     */
    public AudioCacheService() {
        super();
        currentCache = new AudioCacheMap(getDefaultCacheSize(), entryListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service as an AudioCacheApi.
        return new ServiceBinder<AudioCacheApi>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From Android O a notification needs a channel; this creates the "audio_cache" channel
        // that getNotificationBuilder uses, at low importance and with no lock-screen content,
        // badge, lights or vibration.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
            NotificationChannel nc = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            nc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            nc.setShowBadge(false);
            nc.enableLights(false);
            nc.enableVibration(false);
            nm.createNotificationChannel(nc);
        }
        // Replaces a missing map or the shared EMPTY_CACHE map so that the listener set next is
        // attached to a map owned by this service.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_CACHE) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), entryListener);
        }
        currentCache.statusListener = statusListener;
        // Each receiver is registered only when its field is null, which keeps a repeated onCreate
        // from registering it twice; onDestroy unregisters them and sets the fields back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garbevia.down.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garbevia.down.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garbevia.down.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garbevia.down.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garbevia.down.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garbevia.down.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garbevia.down.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garbevia.down.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Starting with an empty in-flight name lets the first save request for any name go
            // ahead.
            savingName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garbevia.down.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garbevia.down.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garbevia.down.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garbevia.down.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // As with savingName, an empty value lets the first load request go through.
            loadingName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garbevia.down.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.garbevia.down.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garbevia.down.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Unregisters all receivers first, so results that arrive later, including the SAVED answer to
     * the save started below, are no longer handled by this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save runs while currentCache is still set; startSaver registers the map under
        // currentName before starting the saver service.
        saveIfChanged();
        // Detaching both listeners keeps a map that is still held in the static registry from
        // calling back into this destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.entryListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM do nothing beyond starting the service,
     * and START_NOT_STICKY asks the system not to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.garbevia.down.AudioCache.action.START")) {
        }
        else if (action.equals("com.garbevia.down.AudioCache.action.LOAD_CACHE")) {
            String name = intent.getStringExtra("com.garbevia.down.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache name; if both are empty,
            // startLoader ignores the request.
            if ((name == null || name.length() == 0) && currentName != null && currentName.length() > 0) {
                name = currentName;
            }
            startLoader(name);
        }
        else if (action.equals("com.garbevia.down.AudioCache.action.SAVE_CACHE")) {
            String name = intent.getStringExtra("com.garbevia.down.extra.FILENAME");
            if ((name == null || name.length() == 0) && currentName != null && currentName.length() > 0) {
                name = currentName;
            }
            // ONLY_IF_CHANGED defaults to false, so by default the current map is saved whether or
            // not it changed.
            boolean onlyIfChanged = intent.getBooleanExtra("com.garbevia.down.extra.ONLY_IF_CHANGED", false);
            // saveFile always writes the current map, so a FILENAME that differs from currentName
            // stores the current entries under that other name.
            if (!onlyIfChanged || hasChanges()) {
                saveFile(name);
            }
        }
        else if (action.equals("com.garbevia.down.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.garbevia.down.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.garbevia.down.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.garbevia.down.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.garbevia.down.extra.AUTOPLAY", false);
            // The pending intent is sent when the download finishes with AUTOPLAY set, either by
            // the downloader receiver or by the updater receiver.
            PendingIntent onDownloaded = intent.getParcelableExtra("com.garbevia.down.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoPlay, onDownloaded);
        }
        else if (action.equals("com.garbevia.down.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.garbevia.down.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The size argument that every AudioCacheMap built here receives.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again after
     * all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Drops empty names and a name that is already loading; loadingName is set before the loader
     * starts, so a repeated request for the same name is ignored until the load's result clears
     * it.
     */
    final void startLoader(String name) {
        if (name != null && name.length() > 0 && !name.equals(loadingName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.garbevia.down.extra.FILENAME", name);
            loadingName = name;
            startService(intent);
            if (name.equals(queuedName)) {
                queuedName = "";
            }
        }
    }

    /**
     * Drops a request with an empty name, a null map or a name that is already being saved; the
     * map is registered under the name first, and the saver is started as a foreground service so
     * it can start from the background on newer Android versions.
     */
    private void startSaver(String name, AudioCacheMap cache) {
        if (name != null && name.length() > 0 && cache != null && !name.equals(savingName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(name, cache);
            intent.putExtra("com.garbevia.down.extra.FILENAME", name);
            savingName = name;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Tells listeners that the load or save for this cache name was cancelled.
     */
    final void broadcastCancelled(String name) {
        Intent intent = new Intent();
        intent.setAction("com.garbevia.down.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garbevia.down.extra.FILENAME", name);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent once a named cache has been loaded and made current, or merged into the current map.
     */
    final void broadcastLoaded(String name) {
        Intent intent = new Intent();
        intent.setAction("com.garbevia.down.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garbevia.down.extra.FILENAME", name);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE extra; callers use it when they have no message to pass.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.garbevia.down.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garbevia.down.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each of the three outcomes is handled only for the name in savingName; after any of them the
     * saver is idle again, so a queued cache name is loaded next.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garbevia.down.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String name = intent.getStringExtra("com.garbevia.down.extra.FILENAME");
                if (name != null && name.equals(savingName)){
                    // Stamping the save time makes hasChanges false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.garbevia.down.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.garbevia.down.extra.FILENAME", name);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingName = "";
                    // The queued load waits for the save to finish, and it is started even after a
                    // cancelled or failed save.
                    if (queuedName != null && queuedName.length() > 0) {
                        startLoader(queuedName);
                        queuedName = "";
                    }
                }
            }
            else if ("com.garbevia.down.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("com.garbevia.down.extra.FILENAME");
                if (name != null && name.equals(savingName)){
                    broadcastCancelled(name);
                    savingName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        startLoader(queuedName);
                        queuedName = "";
                    }
                }
            }
            else if ("com.garbevia.down.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.garbevia.down.extra.FILENAME");
                if (name != null && name.equals(savingName)){
                    broadcastError();
                    savingName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        startLoader(queuedName);
                        queuedName = "";
                    }
                }
            }
        }
    }

    /**
     * Used whenever downloads drop to zero and on destroy, so an unchanged map is not written
     * again.
     */
    private void saveIfChanged () {
        if (hasChanges()) {
            startSaver(currentName, currentCache);
        }
    }

    /**
     * For example, a status change at 5000 ms after a save at 4000 ms gives true; a SAVED result
     * at 6000 ms turns it back to false.
     */
    private boolean hasChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Registers the current map under its name before saving; startSaver registers the same map
     * again under the same name.
     */
    private void saveCurrent() {
        registerCache(currentName, currentCache);
        saveFile(currentName);
    }

    /**
     * Always passes the current map, whatever name is given.
     */
    private void saveFile(String name) {
        startSaver(name, currentCache);
    }

    /**
     * Makes the named map current; when the registry has none, a fresh empty map is registered and
     * a loader is started, so the file's entries arrive later through the LOADED broadcast.
     */
    private void activateCache(String name, boolean countChanges) {
        AudioCacheMap prev = getCache(name);
        if (prev == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), entryListener);
            currentCache.statusListener = statusListener;
            registerCache (name, currentCache);
            startLoader(name);
        }
        else {
            prev.entryListener = entryListener;
            prev.statusListener = statusListener;
            // Merges only when the caller asks for it and the two maps differ; for example,
            // switching from an unnamed map into a registered one copies the unnamed map's entries
            // into it.
            if (countChanges && currentCache != null && prev != currentCache) {
                prev.mergeFrom(currentCache);
            }
            currentCache = prev;
        }
        // Set in both branches, after the map is chosen, so broadcasts checked against currentName
        // match the new cache.
        currentName = name;
    }

    /**
     * Ignores null and empty names; passing a null map removes the name's entry instead of storing
     * it.
     */
    public static void registerCache(String name, AudioCacheMap cache) {
        if (name != null && name.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                cacheRegistry.put(name, cache);
            }
            else {
                cacheRegistry.remove(name);
            }
        }
    }

    /**
     * Returns null for an empty name, an unregistered name, or when nothing has been registered
     * yet.
     */
    public static AudioCacheMap getCache(String name) {
        AudioCacheMap result = null;
        if (name != null && name.length() > 0 && cacheRegistry != null) {
            result = cacheRegistry.get(name);
        }
        return result;
    }

    /**
     * Reads a "notfound_" flag keyed by the cache name from the private "AudioCacheService"
     * preferences; mergeAndDelete skips names with the flag set.
     */
    private static boolean isMarkedNotFound (Context context, String name) {
        boolean result = false;
        if (name != null && name.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (pref != null) {
                result = pref.getBoolean("notfound_" + name, false);
            }
        }
        return result;
    }

    /**
     * apply() writes the flag asynchronously, but the in-memory preferences see it at once, so an
     * immediate isMarkedNotFound call already returns true.
     */
    private static void markNotFound (Context context, String uri) {
        if (uri != null && uri.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + uri, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles loader results in two modes chosen by the MERGE_AND_DELETE extra: a normal load
     * makes the file current, and a merge load folds the file's map into the current cache and
     * then removes the file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garbevia.down.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String name = intent.getStringExtra("com.garbevia.down.extra.FILENAME");
                if (name != null && name.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.garbevia.down.extra.MERGE_AND_DELETE", false);
                    // A normal LOADED result only counts when the name is still the current cache;
                    // a load for a name the service has switched away from is ignored here.
                    if (!mergeAndDelete) {
                        if (name.equals(currentName)) {
                            //The current cache has been loaded, so switch to it.
                            activateCache(name, true);
                            if (name.equals(queuedName)) {
                                queuedName = "";
                            }
                            //Mark the cache as changed so that it gets saved.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(name);
                            loadingName = "";
                        }
                    }
                    else {
                        boolean deleted = false;
                        if (name.length() > 0 && !name.equals(currentName)) {
                            //This cache was just loaded to be merged and deleted.
                            AudioCacheMap otherCache = getCache(name);
                            if (otherCache != null) {
                                otherCache.entryListener = entryListener;
                                otherCache.statusListener = statusListener;
                                if (otherCache != currentCache && currentCache != null) {
                                    otherCache.mergeFrom(currentCache);
                                }
                                currentCache = otherCache;
                                registerCache(currentName, currentCache);
                                //Delete the alternate cache file.
                                File otherFile = getFileStreamPath(name);
                                final String otherFilePath = otherFile.getAbsolutePath();
                                if (otherFile.exists()) {
                                    // The deletion runs in a background task; its result is not
                                    // acted on.
                                    new FileDeleteTask(new ResultCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    }).execute(otherFilePath);
                                }
                                // Marked as not found and removed from the registry, so later
                                // mergeAndDelete calls for this name start no loader and getCache
                                // returns null for it.
                                markNotFound(AudioCacheService.this, name);
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(name);
                                }
                                deleted = true;
                            }
                        }
                        // Only a merge that really happened is announced, and it stamps a change
                        // time so the merged map gets saved.
                        if (deleted) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(name);
                        }
                    }
                }
            }
            else if ("com.garbevia.down.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("com.garbevia.down.extra.FILENAME");
                if (name != null && name.equals(loadingName)) {
                    broadcastCancelled(name);
                    loadingName = "";
                }
            }
            else if ("com.garbevia.down.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String name = intent.getStringExtra("com.garbevia.down.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.garbevia.down.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, name);
                }
                else if (name != null && name.equals(loadingName)) {
                    broadcastError();
                    loadingName = "";
                }
            }
            else if ("com.garbevia.down.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.garbevia.down.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.garbevia.down.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are ignored; a normal load's error is reported only for
                // the name now loading.
                if (!mergeAndDelete && name != null && name.equals(loadingName)) {
                    broadcastError();
                    loadingName = "";
                }
            }
        }
    }

    /**
     * The downloader tags each download with the cache name that was current when it started; an
     * event is applied to the current map when that tag equals currentName or when the current map
     * already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String name = intent.getStringExtra("com.garbevia.down.extra.AUDIO_CACHE_FILENAME");
            boolean current = name != null && name.equals(currentName);
            if ("com.garbevia.down.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.garbevia.down.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || currentCache.isCached(fromUri)) {
                        String toPath = intent.getStringExtra("com.garbevia.down.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheState.DOWNLOADING);
                        // Marks the URI as pending so that its later DOWNLOADED, CANCELLED or
                        // ERROR event lowers activeCount.
                        addPending(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.garbevia.down.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.garbevia.down.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.garbevia.down.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            else if ("com.garbevia.down.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.garbevia.down.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || currentCache.isCached(fromUri)) {
                        String toPath = intent.getStringExtra("com.garbevia.down.extra.TO_PATH");
                        // Pins the entry, then sets DOWNLOADED; the status change stamps
                        // lastChangeTime, so the saveIfChanged below writes the map.
                        currentCache.setPinned(fromUri, true);
                        currentCache.setStatus(fromUri, CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.garbevia.down.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent onDownloaded = intent.getParcelableExtra("com.garbevia.down.extra.AUTOPLAY_INTENT");
                            if (onDownloaded != null) {
                                try {
                                    onDownloaded.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the URI is removed from pendingUris, since isPending would
                        // give false afterwards.
                        boolean countActive = current || isPending(fromUri);
                        if (pendingUris != null) {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (countActive) {
                            activeCount--;
                            //Foreground service should stop when no downloads remain active.
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache name is handed to AudioCacheUpdater to
                    // record in that name's file; this also runs when the current map holds the
                    // URI and the block above has already handled it.
                    if (!current) {
                        String toPath = intent.getStringExtra("com.garbevia.down.extra.TO_PATH");
                        if (name != null && !name.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.garbevia.down.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies all of the downloader's extras, including AUTOPLAY and
                                // AUTOPLAY_INTENT, so the updater's SAVED broadcast can carry them
                                // back; name, key and path are then set explicitly.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.garbevia.down.extra.AUDIO_CACHE_FILENAME", name);
                            updaterIntent.putExtra("com.garbevia.down.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.garbevia.down.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.garbevia.down.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.garbevia.down.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || currentCache.isCached(fromUri)) {
                        long progress = intent.getLongExtra("com.garbevia.down.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.garbevia.down.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.garbevia.down.extra.TO_PATH");
                        // Shows only the last path segment; for example "/data/audio/track.mp3"
                        // gives "track.mp3", and backslashes are used only when the path has no
                        // '/'.
                        String fileName = "";
                        if (toPath != null) {
                            fileName = toPath;
                            int slash = fileName.lastIndexOf('/');
                            if (slash < 0) {
                                slash = fileName.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                fileName = fileName.substring(slash + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        nm.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.garbevia.down.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.garbevia.down.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Marks the entry CANCELLED, and only a counted download lowers activeCount.
                    if (current || currentCache.isCached(fromUri)) {
                        currentCache.setStatus(fromUri, CacheState.CANCELLED);
                        boolean countActive = current || isPending(fromUri);
                        if (countActive) {
                            if (pendingUris != null) {
                                pendingUris.remove(fromUri);
                                if (pendingUris.isEmpty()) {
                                    pendingUris = null;
                                }
                            }
                            activeCount--;
                            //Foreground service should stop when no downloads remain active.
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.garbevia.down.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.garbevia.down.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || currentCache.isCached(fromUri)) {
                        currentCache.setStatus(fromUri, CacheState.ERROR);
                        // A download error message is forwarded with the URI as FILE; without a
                        // message the generic error with an empty FILE is sent.
                        String errorMessage = intent.getStringExtra("com.garbevia.down.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.garbevia.down.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.garbevia.down.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.garbevia.down.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                        boolean countActive = current || isPending(fromUri);
                        if (countActive) {
                            if (pendingUris != null) {
                                pendingUris.remove(fromUri);
                                if (pendingUris.isEmpty()) {
                                    pendingUris = null;
                                }
                            }
                            activeCount--;
                            //Foreground service should stop when no downloads remain active.
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's result after a download was recorded in a cache file other than the
     * current one; SAVED fires any autoplay intent and announces the download, and every outcome
     * lowers activeCount only for URIs still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.garbevia.down.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.garbevia.down.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.garbevia.down.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.garbevia.down.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent onDownloaded = intent.getParcelableExtra("com.garbevia.down.extra.AUTOPLAY_INTENT");
                        if (onDownloaded != null) {
                            try {
                                onDownloaded.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        // The DOWNLOADED broadcast is sent whether or not the key was pending;
                        // only the count and foreground handling depend on it.
                        broadcastDownloaded(key, path);
                        activeCount--;
                        //Foreground service should stop when no downloads remain active.
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.garbevia.down.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.garbevia.down.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        activeCount--;
                        //Foreground service should stop when no downloads remain active.
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.garbevia.down.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.garbevia.down.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        activeCount--;
                        //Foreground service should stop when no downloads remain active.
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the set on first use, since it is dropped to null whenever it empties.
     */
    private void addPending(String fromUri) {
        if (pendingUris == null) {
            pendingUris = new ArraySet<>();
        }
        pendingUris.add(fromUri);
    }

    /**
     * Safe with a null set or a null URI, both of which give false.
     */
    final boolean isPending(String fromUri) {
        return (pendingUris != null && fromUri != null && pendingUris.contains(fromUri));
    }

    /**
     * A plain download: the saved-file shortcut stays in use, no autoplay and no callback intent.
     */
    @Override
    public boolean startDownload(final String fromUri) {
        return download(fromUri, false, false, null);
    }

    @Override
    public boolean download(final String fromUri, final boolean overwrite, final boolean autoPlay, final PendingIntent onDownloaded) {
        boolean ok = false;
        if (isPending(fromUri)) {
            ok = true;
        }
        else {
            //Download this audio file.
            if (currentCache != null && fromUri != null && fromUri.length() > 0) {
                // A saved entry whose file has gone from disk falls through and is downloaded
                // again when the network is available.
                if (!overwrite && currentCache.isSaved(fromUri)) {
                    //Locate the previously downloaded file.
                    String sourcePath = currentCache.getFilePath(fromUri);
                    File file = new File(sourcePath);
                    if (file.exists()) {
                        currentCache.setStatus(fromUri, CacheState.READY);
                        broadcastAlreadyInCache(fromUri, sourcePath);
                        //Let the caller know whether we are able to download this file.
                        ok = true;
                    }
                }
                if (!ok && NetworkUtils.isAvailable()) {
                    //File is not available in the cache, so start download.
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // Only a download that starts raises activeCount, through showForeground; its
                    // completion, cancel or error lowers it again.
                    showForeground (notification);
                    // QUEUED goes through setStatus, so listeners get a STATUS_CHANGE before the
                    // downloader starts.
                    currentCache.setStatus(fromUri, CacheState.QUEUED);
                    //Make sure destination directory is there.
                    new File(currentCache.getDirectory()).mkdirs();
                    // Records a temp path on the entry, while the downloader is given the entry's
                    // final file path as TO_PATH.
                    String targetUri = currentCache.createTempPath(fromUri);
                    currentCache.setTempPath(fromUri, targetUri);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.garbevia.down.extra.FROM_URI", fromUri);
                    intent.putExtra("com.garbevia.down.extra.TO_PATH", currentCache.getFilePath(fromUri));
                    intent.putExtra("com.garbevia.down.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.garbevia.down.extra.AUTOPLAY", autoPlay);
                    // This tag lets the downloader receiver tell whether the finished download
                    // still belongs to the current cache.
                    intent.putExtra("com.garbevia.down.extra.AUDIO_CACHE_FILENAME", currentName);
                    intent.putExtra("com.garbevia.down.extra.TIMESTAMP", System.currentTimeMillis());
                    if (onDownloaded != null) {
                        intent.putExtra("com.garbevia.down.extra.AUTOPLAY_INTENT", onDownloaded);
                    }
                    // The downloader always gets OVERWRITE false; the overwrite argument only
                    // decides whether the saved-file check above is skipped.
                    intent.putExtra("com.garbevia.down.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.garbevia.down.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(intent);
                    //Keep track of active downloads so this service can stop when they are all complete.
                    addPending(fromUri);
                    //Let the caller know whether we are able to download this file.
                    ok = true;
                }
            }
        }
        return ok;
    }

    /**
     * Tells listeners the URI is already saved at sourcePath, so no download was started.
     */
    private void broadcastAlreadyInCache(String fromUri, String sourcePath) {
        Intent intent = new Intent();
        intent.setAction("com.garbevia.down.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garbevia.down.extra.FROM_URI", fromUri);
        intent.putExtra("com.garbevia.down.extra.TO_PATH", sourcePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a cancel only for entries that are QUEUED or DOWNLOADING; the downloader answers with
     * a CANCELLED broadcast, which the downloader receiver uses to update the status and the
     * count.
     */
    @Override
    public void cancelDownload(final String fromUri) {
        //Cancel download request.
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheState state = currentCache.getStatus(fromUri);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.garbevia.down.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.garbevia.down.extra.FROM_URI", fromUri);
                intent.putExtra("com.garbevia.down.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.garbevia.down.extra.AUDIO_CACHE_FILENAME", currentName);
                startService(intent);
            }
        }
    }

    @Override
    public boolean deleteCache(final String fromUri) {
        boolean ok = false;
        //Delete this audio file.
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (currentCache.isSaved(fromUri)) {
                String path = currentCache.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        //Remove file from the file system.
                        new FileDeleteTask(new ResultCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    // Runs when the task reports its result and uses the map that
                                    // is current at that moment.
                                    currentCache.setPinned(fromUri, false);
                                    currentCache.setStatus(fromUri, CacheState.READY);
                                    broadcastDeleted(fromUri, path);
                                }
                                else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    }
                    else {
                        currentCache.setPinned(fromUri, false);
                        currentCache.setStatus(fromUri, CacheState.READY);
                    }
                }
                ok = true;
            }
        }
        return ok;
    }

    /**
     * Shared by the entry listener and deleteCache to report a removed file with its key and path.
     */
    void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.garbevia.down.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garbevia.down.extra.FROM_URI", fromUri);
        intent.putExtra("com.garbevia.down.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for finished downloads from both the downloader and updater receivers.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.garbevia.down.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garbevia.down.extra.FROM_URI", fromUri);
        intent.putExtra("com.garbevia.down.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An error carrying a message, keyed by the URI or cache key it concerns.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.garbevia.down.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garbevia.down.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.garbevia.down.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Does nothing when the name is empty or already current; a named current map is saved under
     * its own name first, while an unnamed one is merged into the target instead, for example
     * switching from "" to "b" carries the unnamed entries into "b".
     */
    @Override
    public void switchCache(final String name) {
        if (name.length() > 0) {
            if (currentCache == null || !name.equals(currentName)) {
                boolean countChanges = false;
                if (currentCache != null) {
                    if (currentName != null && currentName.length() > 0) {
                        saveCurrent();
                    }
                    else {
                        countChanges = true;
                    }
                }
                activateCache(name, countChanges);
            }
        }
    }

    /**
     * Asks the loader to read the named file in merge mode, unless the name is marked not found or
     * is the current cache; the loader receiver then merges and deletes it.
     */
    public void mergeAndDelete(String name) {
        if (name.length() > 0) {
            if (!isMarkedNotFound(this, name)) {
                if (!name.equals(currentName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.garbevia.down.extra.FILENAME", name);
                    intent.putExtra("com.garbevia.down.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Every call raises activeCount, so each started download needs exactly one end event;
     * repeated startForeground calls with the same id update the notification.
     */
    private void showForeground(Notification notification) {
        activeCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Created once and reused; progress updates change its content text, so download() resets the
     * text to "" before each new foreground start.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public void setStatusListener(AudioCacheApi.StatusListener listener) {
        externalStatusListener = listener;
    }

    /**
     * These accessors delegate to the current map and give "", false or CacheItem.empty() when
     * there is none, as after onDestroy.
     */
    public String getFilePath (String uri) {
        return (currentCache != null) ? currentCache.getFilePath(uri) : "";
    }

    public String getCacheDirectory () {
        return (currentCache != null) ? currentCache.getDirectory() : "";
    }

    public String getFileName (String uri) {
        return (currentCache != null) ? currentCache.getFileName(uri) : "";
    }

    public boolean isCached(String uri) {
        return (currentCache != null) ? currentCache.isCached(uri) : false;
    }

    public boolean isSaved(String uri) {
        return (currentCache != null) ? currentCache.isSaved(uri) : false;
    }

    public CacheItem getItem(String uri) {
        return (currentCache != null) ? currentCache.getItem(uri) : CacheItem.empty();
    }

    /**
     * The setters below do nothing when no map is current, for example after onDestroy.
     */
    public void setItemPriority (String uri, int priority) {
        if (currentCache != null) {
            currentCache.setPriority(uri, priority);
        }
    }

    public void setItemPriorityStatus (String uri, int priority, CacheState status) {
        if (currentCache != null) {
            currentCache.setPriorityStatus(uri, priority, status);
        }
    }

    public void setItemStatus (String uri, CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(uri, status);
        }
    }

    public void setItemPinned (String uri, boolean pinned) {
        if (currentCache != null) {
            currentCache.setPinned(uri, pinned);
        }
    }
}
