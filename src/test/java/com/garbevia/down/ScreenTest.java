/*
 * Launches each of four list screens with Robolectric and drives it as a user would. That covers
 * the track list, tapping a track to look up its tags over HTTP, the tag editor dialog, and its OK
 * and Cancel buttons. Each parameter row names the screen class, the three field names that differ
 * per screen, the fourth tag shown for the first sample track, and the matching
 * setCurrentPlaylist. setUp serves the stubs/ tracks from LocalHttp and clears the current
 * playlist, and tearDown closes that server. Screen state is read by reflection, through the named
 * fields.
 */
package com.garbevia.down;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ListActivity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** What the four audio screens do, each launched as the launcher launches it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Row columns: test name, screen class, error message field, edited title field, editor-open
     * flag field, expected fourth editor text, and the setter for that screen's current playlist.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(
                new Object[] {"580132", Audio580132.class, "lastErrorMessage", "tagTitle", "editingTags", "Ambient",
                        (Consumer<Playlist>) Audio580132_PlaylistManager::setCurrentPlaylist},
                new Object[] {"580137", Audio580137.class, "lastErrorMessage", "tagTitle", "editingTags", "Ambient",
                        (Consumer<Playlist>) Audio580137_PlaylistManager::setCurrentPlaylist},
                new Object[] {"580154", Audio580154.class, "trackErrorMessage", "infoTitle", "trackInfoShown", "Ambient",
                        (Consumer<Playlist>) Audio580154_PlaylistManager::setCurrentPlaylist},
                new Object[] {"580160", Audio580160.class, "lastErrorMessage", "infoTitle", "infoShown", "2024",
                        (Consumer<Playlist>) Audio580160_PlaylistManager::setCurrentPlaylist});
    }

    private final Class<? extends ListActivity> screen;
    private final String errorField, titleField, editingField, fourthTag;
    private final Consumer<Playlist> setCurrent;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private LocalHttp audioHost;

    public ScreenTest(String name, Class<? extends ListActivity> screen, String errorField, String titleField,
                      String editingField, String fourthTag, Consumer<Playlist> setCurrent) {
        this.screen = screen;
        this.errorField = errorField;
        this.titleField = titleField;
        this.editingField = editingField;
        this.fourthTag = fourthTag;
        this.setCurrent = setCurrent;
    }

    @Before
    public void setUp() throws Exception {
        // The stand-in audio host: the tracks in stubs/, on the port that the sample playlist names.
        audioHost = new LocalHttp(8765);
        for (File track : new File("stubs").listFiles((dir, name) -> name.endsWith(".mp3"))) {
            audioHost.bodies.put("/" + track.getName(), Files.readAllBytes(track.toPath()));
        }
        // Clears any playlist left in the manager's static state by an earlier test, so each
        // launch starts without one.
        setCurrent.accept(null);
    }

    @After
    public void tearDown() {
        audioHost.close();
    }

    private ListActivity launch() throws Exception {
        // setup() takes the activity through create, start and resume, and host.settle() then runs
        // before the list is read.
        ListActivity activity = Robolectric.buildActivity(screen).setup().get();
        host.settle();
        return activity;
    }

    /**
     * The adapter's items are the track titles as strings, in list order.
     */
    private static List<String> listed(ListActivity activity) {
        ListAdapter adapter = activity.getListAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add((String) adapter.getItem(i));
        }
        return titles;
    }

    /**
     * Polls up to 500 times with 20 ms sleeps, about 10 seconds, and idles the main looper each
     * round so callbacks posted by the lookup run. The assertion afterwards fails the test if the
     * condition never came true.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Object field(Activity activity, String name) throws Exception {
        // getDeclaredField looks only at fields declared by the screen class itself, not at
        // inherited ones.
        return screen.getDeclaredField(name).get(activity);
    }

    /** Taps a track and waits for the tag editor. */
    private List<EditText> tapForTags(ListActivity activity, int position) throws Exception {
        shadowOf(activity.getListView()).performItemClick(position);
        // Waits for the screen's editor-open flag. It then gathers every EditText of the latest
        // dialog in view-tree order, which is the order the assertions compare.
        await(() -> {
            try {
                return (Boolean) field(activity, editingField);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        List<EditText> fields = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), fields);
        return fields;
    }

    /**
     * Depth-first, children in index order; views that are neither EditText nor ViewGroup are
     * skipped.
     */
    private static void collect(View view, List<EditText> fields) {
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }

    private static List<String> texts(List<EditText> fields) {
        List<String> texts = new ArrayList<>();
        for (EditText field : fields) {
            texts.add(field.getText().toString());
        }
        return texts;
    }

    @Test
    public void firstStartSavesSamplePlaylistAndNextStartLoadsIt() throws Exception {
        // With no current playlist and no saved file, the first launch lists the three sample
        // tracks and writes them to PLAYLIST_FILE. A fresh loader reads them back from there.
        assertEquals(Arrays.asList("Dawn", "River", "Untagged"), listed(launch()));
        String file = (String) screen.getDeclaredField("PLAYLIST_FILE").get(null);
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.load(app, file);
        assertEquals(3, saved.getPlaylist(app).tracks.size());

        // The next start lists what the file holds.
        new Playlist.PlaylistLoader(PlaylistManagerTest.samplePlaylist()).save(app, file);
        setCurrent.accept(null);
        assertEquals(Arrays.asList("One"), listed(launch()));
    }

    @Test
    public void taggedTrackOpensEditorWithItsTags() throws Exception {
        ListActivity activity = launch();
        // The editor's fields, in order, are the title, three tag values, an empty field and the
        // track URL; only the fourth differs between screens. The activity title becomes the
        // tapped track's title.
        assertEquals(Arrays.asList("Dawn", "Sample Artist", "Morning Tones", fourthTag, "", "http://localhost:8765/dawn.mp3"),
                texts(tapForTags(activity, 0)));
        assertEquals("Dawn", activity.getTitle().toString());
    }

    @Test
    public void untaggedOrLateTrackOpensEditorWithEmptyTags() throws Exception {
        ListActivity activity = launch();
        // The third track's file has no tag, so the editor opens with only the title and URL
        // filled.
        assertEquals(Arrays.asList("Untagged", "", "", "", "", "http://localhost:8765/untagged.mp3"),
                texts(tapForTags(activity, 2)));

        // Resetting the flag lets the assertion below see that a second editor opened.
        screen.getDeclaredField(editingField).set(activity, false);
        // With hold set, the server sends only half of each body and waits, so the lookup for
        // River cannot finish. Idling the main looper for LOOKUP_TIMEOUT_MILLIS lets the timeout
        // open the editor with empty tags. tearDown's close releases the held handler.
        audioHost.hold = new java.util.concurrent.CountDownLatch(1);
        shadowOf(activity.getListView()).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioScreen.LOOKUP_TIMEOUT_MILLIS));
        assertTrue((Boolean) field(activity, editingField));
        List<EditText> fields = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), fields);
        assertEquals(Arrays.asList("River", "", "", "", "", "http://localhost:8765/river.mp3"), texts(fields));
    }

    @Test
    public void unreadableTrackShowsToastAndKeepsMessage() throws Exception {
        ListActivity activity = launch();
        // With its body removed, the server answers 404 for River.
        audioHost.bodies.remove("/river.mp3");
        shadowOf(activity.getListView()).performItemClick(1);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The screen keeps a message naming the failed file in its error field.
        assertTrue(((String) field(activity, errorField)).contains("river.mp3"));
        // The timeout was dropped with the failure: no editor follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioScreen.LOOKUP_TIMEOUT_MILLIS));
        assertFalse((Boolean) field(activity, editingField));
    }

    @Test
    public void okKeepsEditsAndCancelKeepsLookedUpTags() throws Exception {
        ListActivity activity = launch();
        // The first EditText is the title.
        tapForTags(activity, 0).get(0).setText("Edited");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK copies the edited title into the screen's title field and clears the editor-open
        // flag.
        assertEquals("Edited", field(activity, titleField));
        assertFalse((Boolean) field(activity, editingField));

        tapForTags(activity, 0).get(0).setText("Dropped");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel discards "Dropped", and the title field holds the looked-up "Dawn" again.
        assertEquals("Dawn", field(activity, titleField));
        assertFalse((Boolean) field(activity, editingField));
    }
}
