package com.garbevia.down;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file, registers the loaded map with AudioCacheService under the file's name, and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.garbevia.down.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCache(name, AudioCacheMap.load(this, name, AudioCacheService.getDefaultCacheSize()));
            result = "LOADED";
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.garbevia.down.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garbevia.down.extra.FILENAME", name);
        broadcast.putExtra("com.garbevia.down.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.garbevia.down.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
