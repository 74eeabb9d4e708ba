/*
 * Records one finished download on the IntentService worker thread and writes the whole map back
 * to its file. It takes the live registered map from AudioCacheService when there is one, so
 * in-memory changes are kept. Otherwise it rebuilds the map from the file. The request's extras
 * name the file, the key and the new path, and the outcome goes back as a local broadcast.
 */
package com.mitalin.ayat.al_kursi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.mitalin.ayat.al_kursi.CacheItem.ItemStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME
 * that was current when it started. The file's registered map is used when there is one, else the
 * map saved in the file (or a new one); the item is marked cached and DOWNLOADED and the map is
 * written to the file. Replies SAVED, ERROR or CANCELLED with the request's extras. Started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String TAG = "AudioCacheUpdater";

    /**
     * Set by onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Shares the saver's notification but uses its own notification id.
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a reply.
        if ("com.mitalin.ayat.al_kursi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()) == false) { return; }
        String fileName = intent.getStringExtra("com.mitalin.ayat.al_kursi.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mitalin.ayat.al_kursi.extra.KEY");
        String path = intent.getStringExtra("com.mitalin.ayat.al_kursi.extra.PATH");
        String action = "com.mitalin.ayat.al_kursi.AudioCacheUpdater.broadcast.ERROR";
        if (cancelled) {
            action = "com.mitalin.ayat.al_kursi.AudioCacheUpdater.broadcast.CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getMap(fileName);
                if (map == null) {
                    map = new AudioCacheMap(null);
                    // With no saved file, the update starts from an empty map that holds only this
                    // item.
                    if (getFileStreamPath(fileName).exists()) {
                        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
                            map.read(in);
                        }
                    }
                }
                // When the key had a different path with a file still there, setPath deletes that
                // older file.
                map.setPath(key, path);
                map.setFlag(key, true);
                // On a registered map this tells that map's status listener, on this worker
                // thread.
                map.setStatus(key, ItemStatus.DOWNLOADED);
                try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)))) {
                    map.write(out);
                }
                action = "com.mitalin.ayat.al_kursi.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                Log.e(TAG, "Unable to record " + key + " in " + fileName, e);
            }
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
