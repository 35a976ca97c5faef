package com.garbevia.down;

import android.os.Handler;
import android.os.Looper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the ID3v1 tag of a track off the main thread and answers on the main thread.
 */
public class TrackLookup {
    public interface TrackListener {
        /**
         * @param trackInfo the track's tag, or null when it has none
         */
        void onTrackInfo(TrackTag trackInfo);

        /**
         * @param code -3 when the track is not there, -1 when it can't be read
         */
        void onError(String message, int code);
    }

    /**
     * Looks up the tag of the track at url. On failure the listener's onError runs, then onFailure.
     */
    public static void lookup(final String url, final TrackListener listener, final Runnable onFailure) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final byte[] tag = readTag(url);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTrackInfo(tag != null ? new TrackTag(tag) : null);
                        }
                    });
                } catch (final IOException e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e.getMessage(), e instanceof FileNotFoundException ? -3 : -1);
                            onFailure.run();
                        }
                    });
                }
            }
        }, "TrackLookup").start();
    }

    /**
     * @return the last 128 bytes of the track when they start with "TAG", else null
     */
    static byte[] readTag(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() == 404) {
            throw new FileNotFoundException("Not found: " + url);
        }
        byte[] last = new byte[128];
        int count = 0;
        InputStream in = connection.getInputStream();
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                // keep only the last 128 bytes read so far
                int keep = Math.min(n, 128);
                int shift = Math.min(count, 128 - keep);
                System.arraycopy(last, 128 - shift, last, 128 - shift - keep, shift);
                System.arraycopy(buffer, n - keep, last, 128 - keep, keep);
                count = Math.min(count + keep, 128);
            }
        } finally {
            in.close();
        }
        return count == 128 && last[0] == 'T' && last[1] == 'A' && last[2] == 'G' ? last : null;
    }
}
