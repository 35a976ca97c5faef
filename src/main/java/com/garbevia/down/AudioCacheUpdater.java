package com.garbevia.down;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.garbevia.down.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Foreground service that records a finished download (KEY at PATH) in the cache named by
 * AUDIO_CACHE_FILENAME, which need not be the one AudioCacheService holds, and saves that cache.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.garbevia.down.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String name = intent.getStringExtra("com.garbevia.down.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garbevia.down.extra.KEY");
        String path = intent.getStringExtra("com.garbevia.down.extra.PATH");
        Intent broadcast;
        try {
            // The registered map if there is one, else the one in its file, else a new one.
            AudioCacheMap cache = AudioCacheService.getCache(name);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, name, AudioCacheService.getDefaultCacheSize());
                }
                catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            cache.setTempPath(key, path);
            cache.setPinned(key, true);
            cache.setStatus(key, CacheState.DOWNLOADED);
            cache.save(this, name);
            broadcast = new Intent("com.garbevia.down.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtras(intent.getExtras());
            broadcast.putExtra("com.garbevia.down.extra.PATH", path);
        }
        catch (IOException e) {
            e.printStackTrace();
            broadcast = new Intent("com.garbevia.down.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garbevia.down.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
