package com.garbevia.down;

/**
 * One entry of an AudioCacheMap: the URI it is keyed by, its file, status, priority and pin.
 */
public class CacheItem {
    public enum CacheState {
        QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    public String uri = "";
    public String path = "";
    public CacheState status = CacheState.READY;
    public int priority;
    public boolean pinned;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
