/*
 * Exercises FileDownloader against a LocalHttp server through its broadcast protocol. It checks
 * the order and extras of the downloader's local broadcasts and the bytes written. It also covers
 * naming the file after the URI when the target is a folder, keeping an existing file when
 * overwrite is off, and error messages for a missing URI, a 404 and a refused MIME type. Most
 * tests call onHandleIntent synchronously on the test thread. The cancel tests run the work on
 * another thread, or through Host, so that a cancel can arrive while the server is held
 * mid-download.
 */
package com.garbevia.down;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.garbevia.down.FileDownloader.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private LocalHttp http;
    private Broadcasts broadcasts;
    private File dir;
    /**
     * At 3 MiB, the first test expects exactly two PROGRESS broadcasts, the last reporting all
     * 3,145,728 bytes.
     */
    private final byte[] audio = new byte[3 * 1024 * 1024];

    @Before
    public void setUp() throws Exception {
        http = new LocalHttp();
        Arrays.fill(audio, (byte) 7);
        http.bodies.put("/track.mp3", audio);
        broadcasts = new Broadcasts(context, BROADCAST_DOWNLOADING, BROADCAST_PROGRESS,
                BROADCAST_DOWNLOADED, BROADCAST_CANCELLED, BROADCAST_ERROR);
        // A fresh temporary folder per test ensures names such as track.mp3 do not exist
        // beforehand.
        dir = Files.createTempDirectory("down").toFile();
    }

    @After
    public void tearDown() {
        http.close();
    }

    private Intent request(String uri, String path) {
        Intent intent = new Intent(context, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        // The downloader has no use for "caller"; the test expects it copied unchanged onto the
        // broadcasts, as a caller's own tag.
        intent.putExtra("caller", "mine");
        return intent;
    }

    /** Runs the intent as the host runs an IntentService's work. */
    private FileDownloader run(Intent intent) {
        FileDownloader service = Robolectric.buildService(FileDownloader.class, intent).create().get();
        service.onHandleIntent(intent);
        return service;
    }

    @Test
    public void downloadsToFileWithBroadcastsCarryingCallerExtras() throws Exception {
        File file = new File(dir, "a.mp3");
        run(request(http.url("/track.mp3"), file.getPath()));

        assertEquals(Arrays.asList(BROADCAST_DOWNLOADING, BROADCAST_PROGRESS, BROADCAST_PROGRESS,
                BROADCAST_DOWNLOADED), broadcasts.actions());
        Intent done = broadcasts.last(BROADCAST_DOWNLOADED);
        assertEquals("mine", done.getStringExtra("caller"));
        // The reported path is absolute even if the requested one was not.
        assertEquals(file.getAbsolutePath(), done.getStringExtra(EXTRA_TO_PATH));
        assertEquals(audio.length, broadcasts.last(BROADCAST_PROGRESS).getLongExtra(EXTRA_PROGRESS_BYTES, 0));
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadsIntoFolderUnderGuessedNameAndKeepsExistingFileWithoutOverwrite() throws Exception {
        // Given a folder as TO_PATH, the file is named after the URI's last segment, here
        // track.mp3.
        run(request(http.url("/track.mp3"), dir.getPath()));
        File file = new File(dir, "track.mp3");
        assertEquals(file.getAbsolutePath(), broadcasts.last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
        assertEquals(audio.length, file.length());

        Files.write(file.toPath(), new byte[] {1});
        Intent again = request(http.url("/track.mp3"), dir.getPath());
        // With overwrite off, the existing one-byte file must stay as it is rather than be
        // replaced by the 3 MiB body.
        again.putExtra(EXTRA_OVERWRITE, false);
        run(again);
        assertEquals(1, file.length());
    }

    @Test
    public void errorsCarryTheirMessage() {
        // A null URI yields the invalid-parameters message.
        run(request(null, dir.getPath()));
        assertEquals(context.getString(R.string.error_invalid_parameters),
                broadcasts.last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));

        File missing = new File(dir, "missing.mp3");
        run(request(http.url("/missing.mp3"), missing.getPath()));
        // A 404 gives a message containing the status code and leaves no partial file behind.
        assertTrue(broadcasts.last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).contains("404"));
        assertFalse(missing.exists());

        http.bodies.put("/page", new byte[] {1});
        http.types.put("/page", "text/html; charset=utf-8");
        Intent html = request(http.url("/page"), new File(dir, "page").getPath());
        // The response type carries a charset parameter, yet it must still match the listed
        // "text/html"; nothing is written and DOWNLOADED is never sent.
        html.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
        run(html);
        assertTrue(broadcasts.last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(new File(dir, "page").exists());
        assertFalse(broadcasts.actions().contains(BROADCAST_DOWNLOADED));
    }

    @Test
    public void cancelOfTheRunningUriEndsWithCancelled() throws Exception {
        http.hold = new CountDownLatch(1);
        String uri = http.url("/track.mp3");
        Intent intent = request(uri, new File(dir, "a.mp3").getPath());
        FileDownloader service = Robolectric.buildService(FileDownloader.class, intent).create().get();
        // The work runs on its own thread so that the test thread stays free to send the cancel
        // while the server is held.
        Thread worker = new Thread(() -> service.onHandleIntent(intent));
        worker.start();
        assertTrue(http.requested.await(10, TimeUnit.SECONDS));

        Intent cancel = new Intent(ACTION_CANCEL);
        cancel.putExtra(EXTRA_FROM_URI, uri);
        // The cancel goes to the same instance whose work is running; releasing the latch
        // afterwards lets the download notice it.
        service.onStartCommand(cancel, 0, 2);
        http.hold.countDown();
        worker.join(10000);

        assertTrue(broadcasts.actions().contains(BROADCAST_CANCELLED));
        assertFalse(broadcasts.actions().contains(BROADCAST_DOWNLOADED));
    }

    @Test
    public void cancelRequestsAreNeverHandledAsDownloads() throws Exception {
        Host host = new Host();
        http.hold = new CountDownLatch(1);
        // Going through startService lets Host route both intents to the same instance. deliver()
        // does not wait, since the worker is blocked on the server.
        context.startService(request(http.url("/track.mp3"), new File(dir, "a.mp3").getPath()));
        host.deliver();
        assertTrue(http.requested.await(10, TimeUnit.SECONDS));
        // A cancel of another URI leaves the running download alone.
        Intent other = new Intent(ACTION_CANCEL, null, context, FileDownloader.class);
        other.putExtra(EXTRA_FROM_URI, http.url("/other.mp3"));
        context.startService(other);
        host.deliver();
        http.hold.countDown();
        host.settle();
        // The download finishes, and no ERROR appears, which shows the cancel was not taken as a
        // download request.
        assertTrue(broadcasts.actions().contains(BROADCAST_DOWNLOADED));
        assertFalse(broadcasts.actions().contains(BROADCAST_ERROR));

        // A cancel with no extras at all cancels whatever runs.
        context.startService(new Intent(ACTION_CANCEL, null, context, FileDownloader.class));
        host.settle();
        assertTrue(broadcasts.actions().contains(BROADCAST_CANCELLED));
    }
}
