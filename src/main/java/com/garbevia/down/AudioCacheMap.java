package com.garbevia.down;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import com.garbevia.down.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The download cache: entries keyed by URI, least recently used first. Over capacity, the least
 * recently used entry that is not pinned is dropped together with its file.
 */
public class AudioCacheMap {
    public interface EntryListener {
        void onEntryRemoved(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    public AudioCacheApi.StatusListener statusListener;
    public EntryListener entryListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, EntryListener entryListener) {
        this.capacity = capacity;
        this.entryListener = entryListener;
    }

    public synchronized void mergeFrom(AudioCacheMap other) {
        for (CacheItem item : other.snapshot()) {
            CacheItem copy = entry(item.uri);
            copy.path = item.path;
            copy.status = item.status;
            copy.priority = item.priority;
            copy.pinned = item.pinned;
        }
    }

    private synchronized ArrayList<CacheItem> snapshot() {
        return new ArrayList<>(items.values());
    }

    public synchronized boolean isCached(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isSaved(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.pinned;
    }

    /**
     * @return the entry's status, or null when the URI is not cached
     */
    public synchronized CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : null;
    }

    public void setStatus(String uri, CacheState status) {
        synchronized (this) {
            entry(uri).status = status;
        }
        notifyStatus(uri, status);
    }

    public synchronized void setPinned(String uri, boolean pinned) {
        entry(uri).pinned = pinned;
    }

    public synchronized void setPriority(String uri, int priority) {
        entry(uri).priority = priority;
    }

    public void setPriorityStatus(String uri, int priority, CacheState status) {
        synchronized (this) {
            CacheItem item = entry(uri);
            item.priority = priority;
            item.status = status;
        }
        notifyStatus(uri, status);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    public String getFileName(String uri) {
        String path = getFilePath(uri);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * A path in the cache directory, named from the URI, at which no file exists yet: "a.mp3",
     * else "a-1.mp3", "a-2.mp3" and so on.
     */
    public String createTempPath(String uri) {
        String name = URLUtil.guessFileName(uri, null, null);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    public synchronized void setTempPath(String uri, String path) {
        entry(uri).path = path;
    }

    private void notifyStatus(String uri, CacheState status) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    /**
     * The entry for the URI, created when absent; a new entry may push the oldest unpinned one out.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.uri = uri;
            items.put(uri, item);
            evict(uri);
        }
        return item;
    }

    private void evict(String keep) {
        while (items.size() > capacity) {
            CacheItem victim = null;
            for (CacheItem item : items.values()) {
                if (!item.pinned && !item.uri.equals(keep)) {
                    victim = item;
                    break;
                }
            }
            if (victim == null) {
                return;
            }
            items.remove(victim.uri);
            File file = new File(victim.path);
            boolean success = victim.path.isEmpty() || !file.exists() || file.delete();
            if (entryListener != null) {
                entryListener.onEntryRemoved(victim.uri, victim.path, success);
            }
        }
    }

    /**
     * Writes the entries, least recently used first, as JSON to the app's private file of the name.
     */
    public void save(Context context, String name) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : snapshot()) {
                array.put(new JSONObject().put("uri", item.uri).put("path", item.path)
                        .put("status", item.status.name()).put("priority", item.priority)
                        .put("pinned", item.pinned));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        writeFile(context, name, array.toString());
    }

    /** Writes text to the app's private file of the name. */
    static void writeFile(Context context, String name, String text) throws IOException {
        OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** Reads the app's private file of the name; a missing file throws FileNotFoundException. */
    static String readFile(Context context, String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(name);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return bytes.toString("UTF-8");
    }

    /**
     * Reads a map written by save; a missing file throws FileNotFoundException.
     */
    public static AudioCacheMap load(Context context, String name, int capacity) throws IOException {
        String text = readFile(context, name);
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = map.entry(o.getString("uri"));
                item.path = o.getString("path");
                item.status = CacheState.valueOf(o.getString("status"));
                item.priority = o.getInt("priority");
                item.pinned = o.getBoolean("pinned");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
