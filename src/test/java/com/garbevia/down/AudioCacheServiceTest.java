/*
 * Drives AudioCacheService both through start intents and through the API its binder hands back,
 * against a LocalHttp server. Host stands in for Android in delivering and finishing the services
 * that the service starts. Each test checks some mix of the status listener's sequence, the
 * recorded local broadcasts, files on disk, the foreground notification and the static cache
 * registry. Tests that must observe a download mid-way use deliver(), which does not wait. Tests
 * that need everything finished use settle(), which waits for workers, stopping threads and the
 * main looper.
 */
package com.garbevia.down;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.garbevia.down.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Actions are formed as PREFIX + "action." + name and broadcasts as PREFIX + "broadcast." +
     * name, while extras use their own "com.garbevia.down.extra." namespace.
     */
    private static final String PREFIX = "com.garbevia.down.AudioCache.";
    private static final String FROM_URI = "com.garbevia.down.extra.FROM_URI";
    private static final String TO_PATH = "com.garbevia.down.extra.TO_PATH";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * At 5 MiB the body is larger than the 2 MiB progress chunk, so a held download can show
     * partial progress before it is cancelled.
     */
    private final byte[] audio = new byte[5 * 1024 * 1024];
    private LocalHttp http;
    private Broadcasts broadcasts;
    private AudioCacheService service;
    private AudioCacheApi api;
    private final List<String> statuses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // AsyncTask background work runs inline on the calling thread instead of a pool, so tests
        // never wait for it separately.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        http = new LocalHttp();
        Arrays.fill(audio, (byte) 3);
        http.bodies.put("/song.mp3", audio);
        // The receiver is registered before the service is created, so no broadcast the service
        // sends is missed.
        broadcasts = new Broadcasts(app, PREFIX + "broadcast.STATUS_CHANGE", PREFIX + "broadcast.DOWNLOADED",
                PREFIX + "broadcast.ALREADY_IN_CACHE", PREFIX + "broadcast.DELETED", PREFIX + "broadcast.ERROR",
                PREFIX + "broadcast.SAVED", PREFIX + "broadcast.LOADED");
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        // A bound client gets the service from the binder and hears its status changes.
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheApi> binder = (ServiceBinder<AudioCacheApi>) service.onBind(new Intent());
        api = binder.getService();
        // Status names are kept in arrival order; the plain download test expects exactly QUEUED,
        // DOWNLOADING, DOWNLOADED for one URI.
        api.setStatusListener((key, status) -> statuses.add(status.name()));
    }

    @After
    public void tearDown() {
        http.close();
    }

    /**
     * Extras come as name/value pairs, so an odd count would throw on extras[i + 1]. The intent
     * goes straight to onStartCommand on this thread with startId 1, not through startService.
     */
    private void start(String action, String... extras) {
        Intent intent = new Intent(PREFIX + "action." + action);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra("com.garbevia.down.extra." + extras[i], extras[i + 1]);
        }
        service.onStartCommand(intent, 0, 1);
    }

    /**
     * Settling after DOWNLOAD means the downloader's work, its broadcasts and the service's
     * reaction have all finished. The URI is returned because it is the cache key.
     */
    private String downloadSong() throws Exception {
        String uri = http.url("/song.mp3");
        start("DOWNLOAD", "FROM_URI", uri);
        host.settle();
        return uri;
    }

    @Test
    public void downloadLandsInMusicFolderAndIsPinned() throws Exception {
        String uri = downloadSong();

        String path = service.getFilePath(uri);
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertTrue(service.isSaved(uri));
        assertEquals(path, broadcasts.last(PREFIX + "broadcast.DOWNLOADED").getStringExtra(TO_PATH));
        // Once no download remains, the service is expected to have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A saved file is not downloaded again, unless overwrite asks for it, to a new path.
        assertTrue(api.startDownload(uri));
        assertNotNull(broadcasts.last(PREFIX + "broadcast.ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(app).peekNextStartedService());
        // This is the overwrite case: the file is fetched again, and the key then points at a
        // different path holding the full 5 MiB.
        assertTrue(api.download(uri, true, false, null));
        host.settle();
        assertNotEquals(path, service.getFilePath(uri));
        assertEquals(audio.length, new File(service.getFilePath(uri)).length());
    }

    @Test
    public void cancelDownloadEndsRunningDownloadCancelled() throws Exception {
        // With hold set, the server is expected to stall partway through the body until the latch
        // is counted down, keeping the download running.
        http.hold = new CountDownLatch(1);
        String uri = http.url("/song.mp3");
        assertTrue(api.startDownload(uri));
        // deliver() rather than settle(), because settle() would wait on the downloader's worker,
        // which is blocked on the held server.
        host.deliver();
        assertTrue(http.requested.await(10, TimeUnit.SECONDS));
        // The first half of the file gives a progress broadcast, shown in the notification.
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Polls at most 200 times, 50 ms apart (about 10 s), idling the main looper each time so
        // progress broadcasts can reach the notification.
        for (int i = 0; i < 200 && shadowOf(nm).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS) == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Progress is told once a 2 MiB chunk has arrived; a read can end a little past it.
        int progress = shadowOf(nm).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS);
        // For example, the progress must be at least 2,097,152 bytes but below 5,242,880, the
        // whole file.
        assertTrue(progress >= 2 * 1024 * 1024 && progress < audio.length);
        api.cancelDownload(uri);
        // The cancel is delivered while the worker is still blocked. Only then is the server
        // released, so the download sees the cancel before it can finish.
        host.deliver();
        http.hold.countDown();
        host.settle();

        // A cancelled download keeps its entry with status CANCELLED and is not marked saved.
        assertEquals(CacheState.CANCELLED, service.getItem(uri).status);
        assertFalse(service.isSaved(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesSavedFileOrReportsFailure() throws Exception {
        String uri = downloadSong();
        String path = service.getFilePath(uri);
        start("DELETE", "FROM_URI", uri);
        host.settle();
        assertFalse(new File(path).exists());
        assertFalse(service.isSaved(uri));
        // Deleting keeps the URI's entry but resets it to READY and unpins it, rather than
        // removing it.
        assertEquals(CacheState.READY, service.getItem(uri).status);
        assertEquals(path, broadcasts.last(PREFIX + "broadcast.DELETED").getStringExtra(TO_PATH));

        // A non-empty folder can't be deleted.
        File folder = Files.createTempDirectory("cache").toFile();
        new File(folder, "inside").createNewFile();
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setTempPath("http://x/folder", folder.getPath());
        other.setPinned("http://x/folder", true);
        // Registering the map under a name makes the next switchCache to that name use this map
        // instead of reading a file.
        AudioCacheService.registerCache("undeletable", other);
        api.switchCache("undeletable");
        assertTrue(api.deleteCache("http://x/folder"));
        host.settle();
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                broadcasts.last(PREFIX + "broadcast.ERROR").getStringExtra("com.garbevia.down.extra.ERROR_MESSAGE"));
        // A failed delete leaves the entry saved.
        assertTrue(service.isSaved("http://x/folder"));
    }

    @Test
    public void saveCacheWritesFileAndLoadCacheReadsItBack() throws Exception {
        String uri = downloadSong();
        start("SAVE_CACHE", "FILENAME", "saved");
        host.settle();
        assertEquals("saved", broadcasts.last(PREFIX + "broadcast.SAVED").getStringExtra("com.garbevia.down.extra.FILENAME"));
        assertTrue(app.getFileStreamPath("saved").exists());

        // Clearing the registry entry means the next service has no map registered under "saved"
        // to take, so its switch must be satisfied from the stored file.
        AudioCacheService.registerCache("saved", null);
        service.onDestroy();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.switchCache("saved");
        host.settle();
        start("LOAD_CACHE");
        host.settle();
        assertEquals(2, broadcasts.actions().stream().filter((PREFIX + "broadcast.LOADED")::equals).count());
        assertTrue(service.isSaved(uri));
        assertEquals(CacheState.DOWNLOADED, service.getItem(uri).status);
    }

    @Test
    public void saveCacheOnlyIfChangedSkipsUnchangedCache() throws Exception {
        start("SAVE_CACHE", "FILENAME", "unchanged");
        host.settle();
        Intent onlyIfChanged = new Intent(PREFIX + "action.SAVE_CACHE");
        onlyIfChanged.putExtra("com.garbevia.down.extra.FILENAME", "unchanged");
        onlyIfChanged.putExtra("com.garbevia.down.extra.ONLY_IF_CHANGED", true);
        // Each request gets its own startId: 2 here, 3 later.
        service.onStartCommand(onlyIfChanged, 0, 2);
        host.settle();
        // ONLY_IF_CHANGED with no change since the first save sends no second SAVED.
        assertEquals(1, broadcasts.actions().stream().filter((PREFIX + "broadcast.SAVED")::equals).count());

        // Lets the clock move past the first save before the cache is changed.
        Thread.sleep(5);
        service.setItemStatus("http://x/c.mp3", CacheState.READY);
        service.onStartCommand(onlyIfChanged, 0, 3);
        host.settle();
        assertEquals(2, broadcasts.actions().stream().filter((PREFIX + "broadcast.SAVED")::equals).count());
    }

    @Test
    public void switchCacheSavesCurrentAndTakesOtherFromRegistryOnReturn() throws Exception {
        // Switching to "first" before the download makes the song an entry of "first".
        api.switchCache("first");
        host.settle();
        String uri = downloadSong();
        api.switchCache("second");
        host.settle();
        // Leaving "first" writes it to storage, and the new cache "second" does not know the URI.
        assertTrue(app.getFileStreamPath("first").exists());
        assertFalse(service.isCached(uri));

        // Switching back saves "second" and loads nothing: "first" comes from the registry.
        api.switchCache("first");
        // Exactly one service start is expected, the AudioCacheSaver for "second". The song is
        // visible without settling, since "first" is taken from the registry.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(service.isSaved(uri));
    }

    @Test
    public void mergeAndDeleteTakesOtherCacheOnce() throws Exception {
        AudioCacheMap other = new AudioCacheMap(10, null);
        // This map is written straight to storage under "merged", without the service knowing it.
        other.setStatus("http://other/a.mp3", CacheState.DOWNLOADED);
        other.save(app, "merged");
        api.switchCache("main");
        host.settle();

        // Merging copies the stored entries into the current cache and then deletes the stored
        // file.
        service.mergeAndDelete("merged");
        host.settle();
        assertTrue(service.isCached("http://other/a.mp3"));
        assertFalse(app.getFileStreamPath("merged").exists());

        other.save(app, "merged");
        // A name already merged is not merged again even though its file exists anew: no service
        // is started for it.
        service.mergeAndDelete("merged");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        // Simulates the downloader's DOWNLOADED broadcast, with the default category, for a
        // download made on behalf of the cache stored as "elsewhere".
        Intent downloaded = new Intent(FileDownloader.BROADCAST_DOWNLOADED);
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra(FROM_URI, "http://x/b.mp3");
        downloaded.putExtra(TO_PATH, "/music/b.mp3");
        downloaded.putExtra("com.garbevia.down.extra.AUDIO_CACHE_FILENAME", "elsewhere");
        android.support.v4.content.LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
        host.settle();

        // The service still relays its own DOWNLOADED broadcast with the downloaded path.
        assertEquals("/music/b.mp3", broadcasts.last(PREFIX + "broadcast.DOWNLOADED").getStringExtra(TO_PATH));
        // The entry must land in the "elsewhere" file, saved and with that path, rather than in
        // the current cache.
        AudioCacheMap elsewhere = AudioCacheMap.load(app, "elsewhere", 10);
        assertTrue(elsewhere.isSaved("http://x/b.mp3"));
        assertEquals("/music/b.mp3", elsewhere.getFilePath("http://x/b.mp3"));
    }
}
