/*
 * Runs the same checks against four playlist manager services, one per test parameter. Each is
 * reached through a Manager that bundles that class's static methods under common names. A test
 * starts the service with an intent built from the manager's prefix and lets the host settle. It
 * then reads the status the manager reports, the last broadcast of each kind, and the manager's
 * current playlist. setUp registers the five broadcast actions under the manager's prefix before
 * each test. The cancel test skips startService and calls onStartCommand and onHandleIntent
 * itself, to fix their order.
 */
package com.garbevia.down;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import static org.junit.Assert.*;

/** What the four playlist managers do, each started as the host starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every extra key is this shared prefix plus the extra's name, the same for all four managers;
     * only action and broadcast names carry the manager's own prefix.
     */
    private static final String EXTRA = "com.garbevia.down.PlaylistManager.extra.";

    /** One manager's static members, under its own names. */
    static final class Manager {
        final String prefix;
        final Class<? extends IntentService> service;
        final BiFunction<Application, String, Intent> loadIntent;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        /**
         * status reads the stored status; two managers name this getStatus and the other two
         * readStatus.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * For the first manager, loading and saving map to isLoading and isSaving; for the other
         * three, to isLoadingOrExpanding and isSavingOrExpanding.
         * statusQueriesAnswerFromStoredStatus still expects all three to be true while EXPANDING,
         * for every manager.
         */
        final Predicate<ContextWrapper> expanding, loading, saving;

        Manager(String prefix, Class<? extends IntentService> service, BiFunction<Application, String, Intent> loadIntent,
                Supplier<Playlist> current, Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status,
                Predicate<ContextWrapper> expanding, Predicate<ContextWrapper> loading, Predicate<ContextWrapper> saving) {
            this.prefix = prefix;
            this.service = service;
            this.loadIntent = loadIntent;
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
            this.expanding = expanding;
            this.loading = loading;
            this.saving = saving;
        }
    }

    /**
     * The first element of each row is only the test name shown through {0}; the constructor
     * ignores it.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(
                new Object[] {"580132", new Manager("com.garbevia.down.Audio580132.PlaylistManager.", Audio580132_PlaylistManager.class,
                        Audio580132_PlaylistManager::createLoadIntent, Audio580132_PlaylistManager::getCurrentPlaylist,
                        Audio580132_PlaylistManager::setCurrentPlaylist, Audio580132_PlaylistManager::getStatus,
                        Audio580132_PlaylistManager::isExpanding, Audio580132_PlaylistManager::isLoading, Audio580132_PlaylistManager::isSaving)},
                new Object[] {"580137", new Manager("com.garbevia.down.Audio580137.PlaylistManager.", Audio580137_PlaylistManager.class,
                        Audio580137_PlaylistManager::createLoadIntent, Audio580137_PlaylistManager::getCurrentPlaylist,
                        Audio580137_PlaylistManager::setCurrentPlaylist, Audio580137_PlaylistManager::getStatus,
                        Audio580137_PlaylistManager::isExpanding, Audio580137_PlaylistManager::isLoadingOrExpanding,
                        Audio580137_PlaylistManager::isSavingOrExpanding)},
                new Object[] {"580154", new Manager("com.garbevia.down.Audio580154.PlaylistManager.", Audio580154_PlaylistManager.class,
                        Audio580154_PlaylistManager::createLoadIntent, Audio580154_PlaylistManager::getCurrentPlaylist,
                        Audio580154_PlaylistManager::setCurrentPlaylist, Audio580154_PlaylistManager::readStatus,
                        Audio580154_PlaylistManager::isExpanding, Audio580154_PlaylistManager::isLoadingOrExpanding,
                        Audio580154_PlaylistManager::isSavingOrExpanding)},
                new Object[] {"580160", new Manager("com.garbevia.down.Audio580160.PlaylistManager.", Audio580160_PlaylistManager.class,
                        Audio580160_PlaylistManager::createLoadIntent, Audio580160_PlaylistManager::getCurrentPlaylist,
                        Audio580160_PlaylistManager::setCurrentPlaylist, Audio580160_PlaylistManager::readStatus,
                        Audio580160_PlaylistManager::isExpanding, Audio580160_PlaylistManager::isLoadingOrExpanding,
                        Audio580160_PlaylistManager::isSavingOrExpanding)});
    }

    private final Manager manager;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private Broadcasts broadcasts;

    public PlaylistManagerTest(String name, Manager manager) {
        this.manager = manager;
    }

    @Before
    public void setUp() {
        // For the first manager this gives actions such as
        // com.garbevia.down.Audio580132.PlaylistManager.broadcast.PLAYLIST_LOADED.
        String b = manager.prefix + "broadcast.";
        broadcasts = new Broadcasts(app, b + "PLAYLIST_LOADED", b + "PLAYLIST_NOT_LOADED", b + "PLAYLIST_EXPANDED",
                b + "PLAYLIST_SAVED", b + "ERROR");
    }

    /**
     * One track with every header field set; PlaylistTest and ScreenTest reuse it to write saved
     * playlist files.
     */
    static Playlist samplePlaylist() {
        Playlist playlist = new Playlist();
        playlist.id = "pl-1";
        playlist.name = "Mix";
        playlist.description = "Described";
        playlist.author = "Ann";
        playlist.category = "Ambient";
        playlist.version = "2";
        playlist.imageUrl = "http://img/1.png";
        playlist.source = "here";
        AudioItem item = new AudioItem();
        item.title = "One";
        item.url = "http://x/one.mp3";
        playlist.tracks.add(item);
        return playlist;
    }

    /**
     * The action is prefix + "action." + name, for example ...PlaylistManager.action.SAVE. Extras
     * alternate key and value, so an odd count throws ArrayIndexOutOfBoundsException. Any value
     * that is not a Long, Integer or Boolean is cast to String, so other types throw
     * ClassCastException.
     */
    private Intent intent(String action, Object... extras) {
        Intent intent = new Intent(manager.prefix + "action." + action, null, app, manager.service);
        for (int i = 0; i < extras.length; i += 2) {
            String key = EXTRA + extras[i];
            // Each value keeps its boxed type, so MAX_AGE_MILLISECS 1L arrives as a long extra
            // rather than an int.
            if (extras[i + 1] instanceof Long) {
                intent.putExtra(key, (Long) extras[i + 1]);
            } else if (extras[i + 1] instanceof Integer) {
                intent.putExtra(key, (Integer) extras[i + 1]);
            } else if (extras[i + 1] instanceof Boolean) {
                intent.putExtra(key, (Boolean) extras[i + 1]);
            } else {
                intent.putExtra(key, (String) extras[i + 1]);
            }
        }
        return intent;
    }

    /**
     * Delivers the intent through startService, as the host would. The status is read only after
     * host.settle() returns.
     */
    private PlaylistStatus run(Intent intent) throws Exception {
        app.startService(intent);
        host.settle();
        return manager.status.apply(app);
    }

    private Intent expandIntent(Object... more) {
        // Every expand names the four sample resource arrays; callers add only further extras.
        Intent intent = intent("EXPAND", "FILES_RES_ID", R.array.sample_files, "TITLES_RES_ID", R.array.sample_titles,
                "DESCRIPTIONS_RES_ID", R.array.sample_descriptions, "TRACK_TYPES_RES_ID", R.array.sample_track_types);
        for (int i = 0; i < more.length; i += 2) {
            // A Boolean value is stored as a boolean extra. For a String value this first put
            // stores a null Boolean under the key, and the put below then replaces it with the
            // string.
            intent.putExtra(EXTRA + more[i], more[i + 1] instanceof Boolean ? (Boolean) more[i + 1] : null);
            if (more[i + 1] instanceof String) {
                intent.putExtra(EXTRA + more[i], (String) more[i + 1]);
            }
        }
        return intent;
    }

    @Test
    public void loadReadsSavedPlaylistOrTellsWhyNot() throws Exception {
        // Writes the one-track sample under the file name "saved" in the app's files, for the load
        // below to read.
        new Playlist.PlaylistLoader(samplePlaylist()).save(app, "saved");
        assertEquals(PlaylistStatus.FRESH, run(manager.loadIntent.apply(app, "saved")));
        Intent loaded = broadcasts.last(manager.prefix + "broadcast.PLAYLIST_LOADED");
        assertEquals("saved", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("pl-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("http://x/one.mp3", manager.current.get().tracks.get(0).url);

        // The 5 ms sleep makes the saved file older than the 1 ms MAX_AGE_MILLISECS of the next
        // load. So that load ends STALE, and its PLAYLIST_NOT_LOADED broadcast carries the status
        // name.
        Thread.sleep(5);
        assertEquals(PlaylistStatus.STALE, run(intent("LOAD", "FILENAME", "saved", "MAX_AGE_MILLISECS", 1L)));
        assertEquals("STALE", broadcasts.last(manager.prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // A file name with no file behind it gives NOT_FOUND, while an empty name below is
        // expected to give ERROR_LOADING.
        assertEquals(PlaylistStatus.NOT_FOUND, run(manager.loadIntent.apply(app, "absent")));
        // A file that does not read as a playlist fails without an exception.
        AudioCacheMap.writeFile(app, "corrupt", "not a playlist");
        assertEquals(PlaylistStatus.ERROR_LOADING, run(manager.loadIntent.apply(app, "corrupt")));
        assertEquals("ERROR_LOADING", broadcasts.last(manager.prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, run(manager.loadIntent.apply(app, "")));
    }

    @Test
    public void expandBuildsTracksFromArraysAndSavesThem() throws Exception {
        manager.setCurrent.accept(samplePlaylist());
        // With SAVE_AFTER_EXPANDING true and a FILENAME, the expand ends in SAVED. The
        // PLAYLIST_EXPANDED broadcast still carries the current playlist's id.
        run(expandIntent("SAVE_AFTER_EXPANDING", true, "FILENAME", "expanded"));
        assertEquals(PlaylistStatus.SAVED, manager.status.apply(app));
        assertEquals("pl-1", broadcasts.last(manager.prefix + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = manager.current.get();
        // The three tracks come from the sample arrays and replace the current playlist's single
        // track. The name and id carry over, and AudioService.playlist holds this very object.
        assertEquals(3, expanded.tracks.size());
        assertEquals("River", expanded.tracks.get(1).title);
        assertEquals("http://localhost:8765/river.mp3", expanded.tracks.get(1).url);
        assertEquals("Mix", expanded.name);
        assertEquals("pl-1", expanded.id);
        assertSame(expanded, AudioService.playlist);

        // Clearing the current playlist first shows that the three tracks are read back from the
        // file "expanded".
        manager.setCurrent.accept(null);
        assertEquals(PlaylistStatus.FRESH, run(manager.loadIntent.apply(app, "expanded")));
        assertEquals(3, manager.current.get().tracks.size());

        // With no current playlist to expand, the request ends in ERROR_EXPANDING.
        manager.setCurrent.accept(null);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, run(expandIntent()));
    }

    @Test
    public void saveWritesCurrentPlaylistOrFails() throws Exception {
        manager.setCurrent.accept(samplePlaylist());
        assertEquals(PlaylistStatus.SAVED, run(intent("SAVE", "FILENAME", "current")));
        assertTrue(app.getFileStreamPath("current").exists());
        assertNotNull(broadcasts.last(manager.prefix + "broadcast.PLAYLIST_SAVED"));
        // Without a FILENAME extra the save fails, as it does below when there is no current
        // playlist.
        assertEquals(PlaylistStatus.ERROR_SAVING, run(intent("SAVE")));
        manager.setCurrent.accept(null);
        assertEquals(PlaylistStatus.ERROR_SAVING, run(intent("SAVE", "FILENAME", "current")));
    }

    @Test
    public void cancelWhileWorkingEndsCancelled() throws Exception {
        new Playlist.PlaylistLoader(samplePlaylist()).save(app, "saved");
        manager.setCurrent.accept(samplePlaylist());
        // Each pair is a request and the status that a cancel sent just before it should leave.
        for (Object[] work : new Object[][] {{manager.loadIntent.apply(app, "saved"), PlaylistStatus.CANCELLED_LOADING},
                {expandIntent(), PlaylistStatus.CANCELLED_EXPANDING}}) {
            // Each request gets its own freshly created service and its own cancel.
            IntentService service = Robolectric.buildService(manager.service).create().get();
            // The cancel reaches onStartCommand while the worker thread is busy with the request.
            service.onStartCommand(intent("CANCEL"), 0, 1);
            // onHandleIntent is protected in IntentService, hence reflection. Calling it on the
            // test thread runs the request to its end after the cancel has been handled.
            java.lang.reflect.Method handle = manager.service.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, work[0]);
            assertEquals(work[1], manager.status.apply(app));
            // The ERROR broadcast's STATUS extra holds the enum constant's name, for example
            // CANCELLED_LOADING.
            assertEquals(work[1].toString(), broadcasts.last(manager.prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void statusQueriesAnswerFromStoredStatus() {
        // The preferences file is named by the prefix without its trailing dot, and its STATUS key
        // holds the enum name. Writing it directly checks that the queries answer from the stored
        // value with no service running.
        String prefs = manager.prefix.substring(0, manager.prefix.length() - 1);
        app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "EXPANDING").commit();
        assertEquals(PlaylistStatus.EXPANDING, manager.status.apply(app));
        assertTrue(manager.expanding.test(app) && manager.loading.test(app) && manager.saving.test(app));
        app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "SAVING").commit();
        // While SAVING, only the saving query is true.
        assertFalse(manager.expanding.test(app) || manager.loading.test(app));
        assertTrue(manager.saving.test(app));
    }
}
