/*
 * Checks Playlist's loader and expander directly, without a manager service. A saved playlist
 * reads back with its fields and saving time. A missing file throws from load, while unreadable
 * content only marks the loader as failed. The expander builds tracks from parallel arrays unless
 * it was cancelled first.
 */
package com.garbevia.down;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.nio.file.Files;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void savedPlaylistLoadsBackWithItsSavingTime() throws Exception {
        // Taken before the save, so the loader's timestamp for the file must be at least this
        // value.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(PlaylistManagerTest.samplePlaylist()).save(app, "round");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // A loader made without a playlist reports pending until a load runs.
        assertTrue(loader.isPending());
        loader.load(app, "round");
        Playlist playlist = loader.getPlaylist(app);
        assertFalse(loader.hasFailed() || loader.isRunning());
        assertTrue(loader.timestamp >= before);
        assertEquals("Ambient", playlist.category);
        assertEquals("http://img/1.png", playlist.imageUrl);
        assertEquals("One", playlist.tracks.get(0).title);
    }

    @Test
    public void missingOrUnreadableFilesFailTheLoad() throws Exception {
        try {
            // A missing file makes load itself throw FileNotFoundException.
            new Playlist.PlaylistLoader().load(app, "nothing");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // A JSON object with a numeric id and nothing else: load returns normally and reports the
        // problem only through hasFailed.
        Files.write(app.getFileStreamPath("garbage").toPath(), "{\"id\": 1}".getBytes());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "garbage");
        assertTrue(loader.hasFailed());
    }

    @Test
    public void expanderBuildsOneTrackPerEntryUntilCancelled() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.author = "Ann";
        // The arrays are index-aligned, so entry i of each makes track i; the second track gets
        // "k2" and the first "d1".
        Playlist built = expander.expand(new String[] {"u1", "u2"}, new String[] {"t1", "t2"},
                new String[] {"d1", "d2"}, new String[] {"k1", "k2"}).build();
        assertEquals("Ann", built.author);
        assertEquals("k2", built.tracks.get(1).trackType);
        assertEquals("d1", built.tracks.get(0).description);

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "name");
        // Cancelling before expand leaves the built playlist with no tracks, although there was
        // one entry to add.
        cancelled.cancel();
        assertTrue(cancelled.expand(new String[] {"u1"}, new String[] {"t1"}, new String[] {"d1"},
                new String[] {"k1"}).build().tracks.isEmpty());
    }
}
