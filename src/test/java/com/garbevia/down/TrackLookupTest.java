/*
 * Tests TrackLookup against LocalHttp. readTag fetches a track's trailing 128-byte ID3v1 tag,
 * TrackTag decodes it into a TrackInfo, and lookup reports a failed fetch to the listener's
 * onError and then to its failure callback.
 */
package com.garbevia.down;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackLookupTest {
    /**
     * Builds 20000 bytes of 'x' ending in a 128-byte tag with "TAG" at 0, the artist at 33, the
     * album at 63, the year at 93 and the genre byte at 127. All other tag bytes are zero.
     */
    private static byte[] tagged(int genre) {
        byte[] tag = new byte[128];
        System.arraycopy("TAG".getBytes(StandardCharsets.ISO_8859_1), 0, tag, 0, 3);
        System.arraycopy("Artist  ".getBytes(StandardCharsets.ISO_8859_1), 0, tag, 33, 8);
        // In ISO-8859-1, "Café" takes 4 bytes, one per character.
        System.arraycopy("Caf\u00e9".getBytes(StandardCharsets.ISO_8859_1), 0, tag, 63, 4);
        System.arraycopy("1999".getBytes(StandardCharsets.ISO_8859_1), 0, tag, 93, 4);
        tag[127] = (byte) genre;
        byte[] track = new byte[20000];
        Arrays.fill(track, (byte) 'x');
        System.arraycopy(tag, 0, track, track.length - 128, 128);
        return track;
    }

    private static TrackInfo decode(byte[] tag) {
        TrackInfo[] result = new TrackInfo[1];
        // decode hands its result to a callback; the one-element array carries it out of the
        // lambda and stays null if the callback is never called.
        new TrackTag(tag).decode(info -> result[0] = info);
        return result[0];
    }

    @Test
    public void tagFieldsAreTrimmedLatin1AndGenresNamed() throws Exception {
        try (LocalHttp http = new LocalHttp()) {
            http.bodies.put("/t.mp3", tagged(17));
            http.bodies.put("/plain.mp3", new byte[300]);
            TrackInfo info = decode(TrackLookup.readTag(http.url("/t.mp3")));
            // The two spaces padding "Artist" in the tag are trimmed away.
            assertEquals("Artist", info.artist);
            assertEquals("Caf\u00e9", info.album);
            assertEquals("1999", info.year);
            assertEquals("Rock", info.genre);
            // A body of 300 zero bytes has no "TAG" marker at its end, so readTag returns null.
            assertNull(TrackLookup.readTag(http.url("/plain.mp3")));
        }
        byte[] track = tagged(200);
        // A genre byte of 200 comes back as its decimal text, and 255 as an empty string.
        assertEquals("200", decode(Arrays.copyOfRange(track, track.length - 128, track.length)).genre);
        track = tagged(255);
        assertEquals("", decode(Arrays.copyOfRange(track, track.length - 128, track.length)).genre);
    }

    @Test
    public void missingOrUnreachableTrackGivesErrorCodeThenFailure() throws Exception {
        List<String> events = new ArrayList<>();
        TrackLookup.TrackListener listener = new TrackLookup.TrackListener() {
            @Override
            public void onTrackInfo(TrackTag trackInfo) {
                events.add("info");
            }

            @Override
            public void onError(String message, int code) {
                events.add(String.valueOf(code));
            }
        };
        String unreachable;
        try (LocalHttp http = new LocalHttp()) {
            TrackLookup.lookup(http.url("/absent.mp3"), listener, () -> events.add("failed"));
            // The URL is taken while the server is open and used after close, when nothing listens
            // on that port.
            unreachable = http.url("/gone.mp3");
            await(events, 2);
        }
        TrackLookup.lookup(unreachable, listener, () -> events.add("failed"));
        await(events, 4);
        // A missing path reports code -3 and an unreachable host -1, each followed by the failure
        // callback.
        assertEquals(Arrays.asList("-3", "failed", "-1", "failed"), events);
    }

    private static void await(List<String> events, int count) throws InterruptedException {
        // Waits up to about 10 seconds, idling the main looper so posted callbacks run. It asserts
        // nothing itself; the final equality check catches missing events.
        for (int i = 0; i < 500 && events.size() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
