package com.garbevia.down;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its fields and its tracks. PlaylistLoader keeps it in a private file, and
 * PlaylistExpander builds one from parallel arrays of track data.
 */
public class Playlist {
    public String id;
    public String name;
    public String description;
    public String author;
    public String category;
    public String version;
    public String imageUrl;
    public String source;
    public final List<AudioItem> tracks = new ArrayList<>();

    private static final String[] FIELDS = {"id", "name", "description", "author", "category", "version", "imageUrl", "source"};

    private String[] values() {
        return new String[] {id, name, description, author, category, version, imageUrl, source};
    }

    private void setValues(String[] v) {
        id = v[0]; name = v[1]; description = v[2]; author = v[3];
        category = v[4]; version = v[5]; imageUrl = v[6]; source = v[7];
    }

    /**
     * Saves a playlist to, and loads one from, the app's private file of a given name, with the
     * time at which it was saved.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** The time at which the loaded file was saved. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; a file that does not read as a playlist
         * leaves the loader failed.
         */
        public void load(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            String text;
            try {
                text = AudioCacheMap.readFile(context, fileName);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist loaded = new Playlist();
                String[] values = new String[FIELDS.length];
                for (int i = 0; i < FIELDS.length; i++) {
                    values[i] = json.isNull(FIELDS[i]) ? null : json.getString(FIELDS[i]);
                }
                loaded.setValues(values);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.title = t.optString("title", null);
                    item.url = t.optString("url", null);
                    item.description = t.optString("description", null);
                    item.trackType = t.optString("trackType", null);
                    loaded.tracks.add(item);
                }
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                finish(LoadState.DONE);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                String[] values = playlist.values();
                for (int i = 0; i < FIELDS.length; i++) {
                    json.put(FIELDS[i], values[i] != null ? values[i] : JSONObject.NULL);
                }
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("url", item.url)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                timestamp = System.currentTimeMillis();
                json.put("tracks", tracks).put("timestamp", timestamp);
                AudioCacheMap.writeFile(context, fileName, json.toString());
                finish(LoadState.DONE);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
        }

        /** A cancel that arrived meanwhile stays. */
        private void finish(LoadState end) {
            if (state != LoadState.CANCELLED) {
                state = end;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }
    }

    /**
     * Builds a new playlist with the expander's id, name and fields, and one track per entry of
     * the arrays given to expand.
     */
    public static class PlaylistExpander {
        public String description;
        public String author;
        public String category;
        public String version;
        public String imageUrl;
        public String source;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean done;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem item = new AudioItem();
                item.url = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.trackType = trackTypes[i];
                tracks.add(item);
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.setValues(new String[] {id, name, description, author, category, version, imageUrl, source});
            playlist.tracks.addAll(tracks);
            running = false;
            done = true;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return !running && !done && !cancelled;
        }
    }
}
