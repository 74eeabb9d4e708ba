/*
 * Loads a saved cache map on the IntentService worker thread, one request at a time, and answers
 * by local broadcast. The map reaches its user through AudioCacheService's registry, not through
 * the reply. The reply only names the outcome and echoes the request.
 */
package com.mitalin.ayat.al_kursi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new map, registers it under that name
 * (AudioCacheService.registerMap) and replies LOADED; FILE_NOT_FOUND when there is no such file,
 * ERROR for a bad file, CANCELLED when the service was stopped before the read. Every reply
 * carries the request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {
    private static final String TAG = "AudioCacheLoader";

    /**
     * Set by onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mitalin.ayat.al_kursi.extra.FILENAME");
        String action = "com.mitalin.ayat.al_kursi.AudioCacheLoader.broadcast.ERROR";
        // Checked only once before the read. A stop during the read does not abort it.
        if (cancelled) {
            action = "com.mitalin.ayat.al_kursi.AudioCacheLoader.broadcast.CANCELLED";
        } else {
            // FileNotFoundException is a subclass of IOException, so its catch must come first to
            // tell a missing file from a bad one.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
                // A null entry listener means file deletions made by this map are not reported to
                // anyone.
                AudioCacheMap map = new AudioCacheMap(null);
                // A short or bad file throws here, before registerMap, so no partial map is ever
                // registered.
                map.read(in);
                // AudioCacheService takes the map from the registry when LOADED arrives.
                AudioCacheService.registerMap(fileName, map);
                action = "com.mitalin.ayat.al_kursi.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException e) {
                action = "com.mitalin.ayat.al_kursi.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                Log.e(TAG, "Unable to load " + fileName, e);
            }
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, FILENAME and MERGE_AND_DELETE included, into the
        // reply.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
