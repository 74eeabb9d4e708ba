/*
 * Saves a registered map on the IntentService worker thread, one request at a time. The map is
 * looked up by file name in AudioCacheService's registry, so a map must be registered before its
 * save is asked for. The outcome goes back as a local broadcast, and a foreground notification is
 * shown for the whole life of the service.
 */
package com.mitalin.ayat.al_kursi;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerMap) to that app-private
 * file and replies SAVED; ERROR when no map is registered or the write fails, CANCELLED when the
 * service was stopped before the write. Started with startForegroundService, so it runs in the
 * foreground.
 */
public class AudioCacheSaver extends IntentService {
    private static final String TAG = "AudioCacheSaver";

    /**
     * Set by onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The foreground notification of the saver and the updater, on AudioCacheService's "audio_cache" channel. */
    static Notification notification(Context context) {
        // The "audio_cache" channel has to exist before this notification is posted on platforms
        // with channels.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate, before any intent is handled, because a service started with
        // startForegroundService must call startForeground soon after it starts.
        startForeground(R.id.audio_cache_save_notification, notification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mitalin.ayat.al_kursi.extra.FILENAME");
        // Looked up before the cancel check. A null map leaves action at ERROR.
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        String action = "com.mitalin.ayat.al_kursi.AudioCacheSaver.broadcast.ERROR";
        if (cancelled) {
            action = "com.mitalin.ayat.al_kursi.AudioCacheSaver.broadcast.CANCELLED";
        } else if (map != null) {
            // MODE_PRIVATE replaces the file's contents with the whole map.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)))) {
                map.write(out);
                action = "com.mitalin.ayat.al_kursi.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                Log.e(TAG, "Unable to save " + fileName, e);
            }
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME goes back in the reply, unlike the loader and the updater, which echo
        // every extra.
        reply.putExtra("com.mitalin.ayat.al_kursi.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
