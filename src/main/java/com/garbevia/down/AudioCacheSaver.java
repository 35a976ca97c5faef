package com.garbevia.down;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Foreground service that saves the map registered under FILENAME to its file, and broadcasts
 * SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showForeground(this);
    }

    /**
     * Started through startForegroundService, the cache services must go foreground at once.
     */
    static void showForeground(android.app.Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.garbevia.down.extra.FILENAME");
        String result = "ERROR";
        AudioCacheMap cache = AudioCacheService.getCache(name);
        if (cache != null) {
            try {
                cache.save(this, name);
                result = "SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.garbevia.down.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garbevia.down.extra.FILENAME", name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
