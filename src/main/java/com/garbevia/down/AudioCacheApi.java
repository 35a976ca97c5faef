package com.garbevia.down;

import android.app.PendingIntent;

/**
 * What a bound client of AudioCacheService can call, through the ServiceBinder that onBind returns.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    boolean startDownload(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent onDownloaded);

    void cancelDownload(String fromUri);

    boolean deleteCache(String fromUri);

    void switchCache(String name);

    /**
     * Hands a client's listener every status change of the current cache; null detaches it.
     */
    void setStatusListener(StatusListener listener);
}
