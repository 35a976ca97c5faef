/*
 * Checks AudioCacheMap under Robolectric in three parts. It evicts the least recently used
 * unpinned entry, together with its file, once the capacity is exceeded. It names temporary paths
 * after the URI's last segment without reusing an existing file. It saves to and loads back from
 * the app's file storage, failing in two distinct ways on a missing or unparsable file. The map is
 * built directly here, and the removal listener is the only way the test observes evictions.
 */
package com.garbevia.down;

import android.app.Application;

import com.garbevia.down.CacheItem.CacheState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void leastRecentlyUsedUnpinnedEntryIsEvictedWithItsFile() throws Exception {
        List<String> removed = new ArrayList<>();
        // Capacity is 2, and the listener records each removal as "key success", so the test can
        // check both which entry went and whether its file deletion worked.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> removed.add(key + " " + success));
        File a = File.createTempFile("aaa", ".mp3");
        File b = File.createTempFile("bbb", ".mp3");
        map.setTempPath("a", a.getPath());
        // Pinning "a" leaves "b" as the only evictable entry, so adding the third key "c" must
        // remove exactly "b". The true flag matches the temp file really being deleted.
        map.setPinned("a", true);
        map.setTempPath("b", b.getPath());
        map.setStatus("c", CacheState.QUEUED);

        assertEquals(1, removed.size());
        assertEquals("b true", removed.get(0));
        assertFalse(b.exists());
        assertTrue(map.isSaved("a") && a.exists());
        assertTrue(map.isCached("c"));
        // An evicted key is gone entirely: its status reads null and its file path reads as an
        // empty string rather than null.
        assertNull(map.getStatus("b"));
        assertEquals("", map.getFilePath("b"));
    }

    @Test
    public void tempPathIsNamedFromUriAndNeverAnExistingFile() throws Exception {
        // A null removal listener is accepted when no evictions are watched.
        AudioCacheMap map = new AudioCacheMap(10, null);
        String first = map.createTempPath("http://host/dir/song.mp3");
        assertEquals(new File(map.getDirectory(), "song.mp3").getPath(), first);
        // The cache directory may not exist yet; writing a one-byte file under the first name
        // forces the second call to pick a different name.
        new File(map.getDirectory()).mkdirs();
        Files.write(new File(first).toPath(), new byte[] {1});
        String second = map.createTempPath("http://host/dir/song.mp3");
        assertNotEquals(first, second);
        map.setTempPath("u", second);
        // The file name reported for a key is the last component of the path it was given.
        assertEquals(new File(second).getName(), map.getFileName("u"));
    }

    @Test
    public void savedMapLoadsBackAndBadFilesFail() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPriorityStatus("u", 4, CacheState.DOWNLOADED);
        map.setPinned("u", true);
        map.save(app, "map");
        // The load must restore status, priority and the pinned (saved) flag, since all three are
        // checked after the round trip.
        AudioCacheMap loaded = AudioCacheMap.load(app, "map", 10);
        assertEquals(CacheState.DOWNLOADED, loaded.getStatus("u"));
        assertEquals(4, loaded.getItem("u").priority);
        assertTrue(loaded.isSaved("u"));

        // A missing file must surface as FileNotFoundException, while unparsable content surfaces
        // as some other IOException, so callers can tell an absent cache from a broken one.
        try {
            AudioCacheMap.load(app, "absent", 10);
            fail();
        } catch (FileNotFoundException expected) {
        }
        Files.write(app.getFileStreamPath("broken").toPath(), "not json".getBytes());
        try {
            AudioCacheMap.load(app, "broken", 10);
            fail();
        } catch (IOException expected) {
            assertFalse(expected instanceof FileNotFoundException);
        }
    }
}
