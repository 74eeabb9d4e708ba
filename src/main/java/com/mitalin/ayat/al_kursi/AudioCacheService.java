/*
 * Keeps an in-memory AudioCacheMap of audio items for the current cache file and drives
 * downloader, saver, loader and updater services, each request answered by a local broadcast that
 * one of four receivers handles. Requests arrive as onStartCommand actions or as
 * AudioCacheController calls from a bound client. Each status change stamps lastChangeTime, and a
 * conditional save goes out only when that stamp is newer than the start of the last confirmed
 * save; this is checked when the last active download ends, on ONLY_IF_CHANGED and in onDestroy.
 * savingFileName and loadingFileName stop repeat requests for a file already in flight, and maps
 * are shared through a static registry keyed by file name.
 */
package com.mitalin.ayat.al_kursi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mitalin.ayat.al_kursi.CacheItem.ItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController
{
    /*
     * Constants
     */
    private static final String PREFS = "AudioCacheService";
    /**
     * Prefix for the not-found flags in the private "AudioCacheService" preferences; a cache file
     * named "a" is stored under the boolean key "notfound_a".
     */
    private static final String PREFS_NOTFOUND_PREFIX = "notfound_";

    /*
     * Broadcast
     */
    LocalBroadcastManager broadcastManager;

    /*
     * Broadcast receivers
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver is created and registered once in onCreate and unregistered in onDestroy, so
     * replies are handled only while the service is alive.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /*
     * Cache map
     */
    String currentFileName = "";

    /*
     * Map entry listener
     */
    private AudioCacheMap.EntryListener mapListener = new AudioCacheMap.EntryListener() {
        // Turns the map's own deletion reports into DELETED or ERROR broadcasts; the error message
        // is built from a string resource with the path filled in.
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built here with only the entry listener; onCreate attaches the status listener, and replaces
     * this map if it is null or the EMPTY_MAP constant.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /*
     * Map status listener
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        // The timestamp is taken first, so a save requested by a client that reacts to the
        // broadcast already sees the change; the client listener is called last and only if one
        // was set.
        @Override
        public final void onStatusChanged(String key, ItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (listener != null) { listener.onStatusChanged(key, status); }
        }
    };

    /*
     * Status change listener, handed over by the bound client through setStatusListener
     */
    private AudioCacheController.StatusListener listener;

    /*
     * Save service
     */
    private String savingFileName;
    /**
     * All in milliseconds from System.currentTimeMillis. When the saver confirms the file in
     * savingFileName, lastSaveTime takes savingStartTime, so changes made during the save still count.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long savingStartTime;

    /*
     * Load service
     */
    private String loadingFileName;
    /**
     * Set by loadFile when asked for the file being saved. Loaded once the current save settles,
     * whether it is saved, cancelled or fails. Cleared whenever loadFile starts that same file.
     */
    private String nextFileName = "";

    /*
     * Download Notification
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each download start and progress update
     * changes and rebuilds the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /*
     * Downloads
     */
    private Set<String> pendingDownloads;
    /**
     * Counts downloads started by download and not yet finished; each finish of a pending URI
     * takes one off, the count is clamped at zero, and reaching zero triggers saveIfChanged and
     * stopForeground. pendingDownloads is set back to null whenever it empties, so every reader
     * checks it for null first.
     */
    private int activeDownloads;

    /*
     * Map registry
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Null or empty names are ignored, a null map removes the entry for that name, and put
     * replaces any map already registered under the same name. The map is created on first use and
     * is static, so it outlives any single service instance.
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) { cacheMaps = new ConcurrentHashMap<>(); }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, and for a name
     * with no entry.
     */
    public static AudioCacheMap getMap(String fileName) {
        AudioCacheMap map = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(fileName);
        }
        return map;
    }

    /**
     * apply writes the flag to the in-memory preferences at once and to disk in the background;
     * null or empty names are skipped.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREFS_NOTFOUND_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns the stored flag, or false for an empty name and for names never marked.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean found = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (prefs != null) {
                found = prefs.getBoolean(PREFS_NOTFOUND_PREFIX + fileName, false);
            }
        }
        return found;
    }

    /**
     * Each bind gets a new ServiceBinder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind, instead of onBind, when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; the id "audio_cache" must match the one
        // getNotificationBuilder uses, or the download notification has no channel there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps the status listener off the EMPTY_MAP constant by giving the service its own map
        // before attaching it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) { cacheMap = new AudioCacheMap(mapListener); }
        cacheMap.statusListener = statusListener;

        /*
         * Register broadcast receivers
         */
        if (downloaderReceiver == null) {
            // Every downloader reply the FileDownloaderReceiver handles is listed; an action left
            // out here never reaches it.
            IntentFilter filter = new IntentFilter("com.mitalin.ayat.al_kursi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mitalin.ayat.al_kursi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mitalin.ayat.al_kursi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mitalin.ayat.al_kursi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mitalin.ayat.al_kursi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mitalin.ayat.al_kursi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mitalin.ayat.al_kursi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mitalin.ayat.al_kursi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // An empty name means no save in flight, so the first saveMap or loadFile call
                // compares against "" rather than a stale value.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mitalin.ayat.al_kursi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mitalin.ayat.al_kursi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mitalin.ayat.al_kursi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mitalin.ayat.al_kursi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        // Listens for replies to the SET_DOWNLOADED requests the downloader receiver sends for
        // cache files other than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mitalin.ayat.al_kursi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mitalin.ayat.al_kursi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mitalin.ayat.al_kursi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no reply lands mid-teardown. savingFileName is cleared
     * before saveIfChanged runs, so that final save is sent even if a save of the same file was
     * already in flight.
     */
    @Override
    public void onDestroy() {
        /*
         * Release broadcast receivers
         */
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The map may still sit in the static registry, so its listeners are removed to stop it
        // calling back into this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.entryListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Each action string is tested on its own and all paths return START_NOT_STICKY, so Android
     * does not recreate the service after killing it; START only brings the service up.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.mitalin.ayat.al_kursi.AudioCache.action.START")) {
            return Service.START_NOT_STICKY;
        }

        // A missing or empty FILENAME extra falls back to currentFileName; if both are empty
        // saveMap does nothing.
        if (action.equals("com.mitalin.ayat.al_kursi.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mitalin.ayat.al_kursi.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mitalin.ayat.al_kursi.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save runs only if some status changed after the start of the
            // last save that reported SAVED.
            if (onlyIfChanged == false || hasChanged()) { saveCache(fileName); }
        }

        // Uses the same fallback to currentFileName; loadFile ignores an empty name and repeats of
        // a load in flight.
        if (action.equals("com.mitalin.ayat.al_kursi.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mitalin.ayat.al_kursi.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadFile(fileName);
        }

        if (action.equals("com.mitalin.ayat.al_kursi.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action
        }

        // Missing booleans default to false and a missing AUTOPLAY_INTENT stays null, which
        // download accepts.
        if (action.equals("com.mitalin.ayat.al_kursi.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mitalin.ayat.al_kursi.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mitalin.ayat.al_kursi.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mitalin.ayat.al_kursi.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.mitalin.ayat.al_kursi.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, playIntent);
        }

        // The outcome is not reported back to the caller here; deleteItem's own broadcasts carry
        // it.
        if (action.equals("com.mitalin.ayat.al_kursi.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mitalin.ayat.al_kursi.extra.FROM_URI");
            deleteItem(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Example: a change at 1000 ms and a save at 900 ms gives true. After SAVED arrives for a save
     * started at 1100 ms it stays false until the next status change.
     */
    private boolean hasChanged() {
        // Strictly greater, so a change stamped in the very millisecond the confirmed save started
        // counts as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current map under currentFileName; with an empty current name saveMap skips it.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            saveMap(currentFileName, cacheMap);
        }
    }

    /**
     * Drops requests with an empty name, a null map, or the name already being saved. A different
     * name replaces savingFileName, so the saver receiver then ignores the earlier file's reply:
     * saving "a" then "b" leaves only "b" able to update lastSaveTime.
     */
    private void saveMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && fileName.equals(savingFileName) == false) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver is handed only the file name, so the map is put in the registry under that
            // name before it starts.
            registerMap(fileName, map);
            intent.putExtra("com.mitalin.ayat.al_kursi.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Stamped before the saver is started, so any status change stamped after this point
            // stays newer than lastSaveTime once SAVED arrives.
            savingStartTime = System.currentTimeMillis();
            // ContextCompat uses startForegroundService from API 26 and plain startService below
            // it.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // setOnlyAlertOnce keeps repeated progress updates silent, and setOngoing keeps the
            // user from swiping the notification away while downloads run.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Tracking downloads
    private void trackPending(String fromUri) {
        // Adding an existing URI changes nothing, so a URI is tracked once however many
        // DOWNLOADING replies repeat it.
        if (pendingDownloads == null) { pendingDownloads = new ArraySet<>(); }
        pendingDownloads.add(fromUri);
    }

    /**
     * Two paths. With no map registered for the name, a new empty map is made current, registered
     * and a load is requested. With one registered, that map takes this service's listeners and,
     * when merge is set, merges in the old current map before replacing it. In both paths
     * currentFileName changes last, so loadFile above still runs while the old name is current.
     */
    final void switchCurrentFile(String fileName, boolean merge) {
        AudioCacheMap map = getMap(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            registerMap(fileName, cacheMap);
            loadFile(fileName);
        } else {
            // Reuse map objects loaded or set previously
            map.entryListener = mapListener;
            map.statusListener = statusListener;
            if (merge && cacheMap != null && map != cacheMap) { map.mergeFrom(cacheMap); }
            cacheMap = map;
        }
        currentFileName = fileName;
    }

    // API implementation

    // Caching files
    @Override
    public boolean enqueueDownload(String fromUri) {
        // A plain download: no overwrite, no autoplay and no play intent.
        return download(fromUri, false, false, null);
    }

    @Override
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
        // Returns true without a new request when the URI is already in flight; checked before the
        // map, so it holds even if cacheMap is null.
        if (isPending(fromUri)) { return true; }

        if (cacheMap == null || fromUri == null || fromUri.length() == 0) { return false; }

        // A cached entry whose file still exists is answered at once with READY and
        // ALREADY_IN_CACHE; a cached entry whose file is gone falls through and is downloaded
        // again, as is anything when overwrite is set.
        if (overwrite || cacheMap.isCached(fromUri) == false) {
            // File is not in cache, so we need to download it.
        } else {
            String path = cacheMap.getItemPath(fromUri);
            if (new File(path).exists()) {
                cacheMap.setStatus(fromUri, ItemStatus.READY);
                Intent alreadyInCacheIntent = new Intent();
                alreadyInCacheIntent.setAction("com.mitalin.ayat.al_kursi.AudioCache.broadcast.ALREADY_IN_CACHE");
                alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                alreadyInCacheIntent.putExtra("com.mitalin.ayat.al_kursi.extra.FROM_URI", fromUri);
                alreadyInCacheIntent.putExtra("com.mitalin.ayat.al_kursi.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(alreadyInCacheIntent);
                return true;
            }
        }

        // Checked after the cache lookup, so an item already on disk is served offline, while a
        // real download returns false with no status change.
        if (NetworkChecker.isAvailable() == false) { return false; }

        // The status goes to QUEUED before the path is made, and the path is stored in the map and
        // read back from it for TO_PATH, so the downloader and the map agree on one path.
        cacheMap.setStatus(fromUri, ItemStatus.QUEUED);
        new File(cacheMap.cacheDirectory()).mkdirs();
        String path = cacheMap.createPath(fromUri);
        cacheMap.setPath(fromUri, path);
        Intent downloaderIntent = new Intent(this, FileDownloader.class);
        downloaderIntent.putExtra("com.mitalin.ayat.al_kursi.extra.FROM_URI", fromUri);
        downloaderIntent.putExtra("com.mitalin.ayat.al_kursi.extra.TO_PATH", cacheMap.getItemPath(fromUri));
        downloaderIntent.putExtra("com.mitalin.ayat.al_kursi.extra.ACCEPT_HEADER", "audio/*");
        downloaderIntent.putExtra("com.mitalin.ayat.al_kursi.extra.AUTOPLAY", autoplay);
        // Tags the request with the cache file current now; replies carry it back as
        // AUDIO_CACHE_FILENAME, which the receiver compares to currentFileName to tell replies for
        // an older file.
        downloaderIntent.putExtra("com.mitalin.ayat.al_kursi.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloaderIntent.putExtra("com.mitalin.ayat.al_kursi.extra.TIMESTAMP", System.currentTimeMillis());
        if (playIntent != null) {
            downloaderIntent.putExtra("com.mitalin.ayat.al_kursi.extra.AUTOPLAY_INTENT", playIntent);
        }
        // With overwrite the downloader replaces a file already at the path.
        downloaderIntent.putExtra("com.mitalin.ayat.al_kursi.extra.OVERWRITE", overwrite);
        // HTML replies are listed as unacceptable for the downloader.
        ArrayList<String> badTypes = new ArrayList<>();
        badTypes.add("text/html");
        downloaderIntent.putStringArrayListExtra("com.mitalin.ayat.al_kursi.extra.UNACCEPTABLE_MIME_TYPES", badTypes);

        Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

        // All downloads share one notification id, so the counter, not the notification, tracks
        // how many are running; it goes up before startForeground and the downloader start.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        startService(downloaderIntent);
        // Tracked after the downloader is started, and download returns true once the request is
        // made, not when the file arrives.
        trackPending(fromUri);
        return true;
    }

    @Override
    public boolean deleteItem(String fromUri) {
        // Returns false with no map, an empty URI or an item not in the cache. An empty stored
        // path returns true without doing anything. A missing file just clears the flag, sets
        // READY and returns true with no DELETED broadcast.
        if (cacheMap == null || fromUri == null || fromUri.length() == 0) { return false; }
        if (cacheMap.isCached(fromUri) == false) { return false; }

        String path = cacheMap.getItemPath(fromUri);
        if (path == null || path.length() == 0) { return true; }
        if (new File(path).exists() == false) {
            cacheMap.setFlag(fromUri, false);
            cacheMap.setStatus(fromUri, ItemStatus.READY);
            return true;
        }

        // Captured now because onDeleted can run after cacheMap has been switched to another
        // file's map.
        final AudioCacheMap map = cacheMap;
        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onDeleted(boolean status) {
                    if (status) {
                        // The map that held the item, even if the service is gone by now.
                        map.setFlag(fromUri, false);
                        map.setStatus(fromUri, ItemStatus.READY);
                        broadcastDeleted(fromUri, path);
                    } else {
                        broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
        // The true returned means deletion was requested; its outcome comes only through
        // onDeleted, as DELETED or ERROR broadcasts.
        deleter.execute(path);
        return true;
    }

    // Cache functions
    final void saveCache(String fileName) {
        // Saves the current map under the given name, which need not equal currentFileName.
        saveMap(fileName, cacheMap);
    }

    final void loadFile(String fileName) {
        // Empty names and a name already loading return at once. Only one deferred name is kept: a
        // later deferral replaces an earlier one in nextFileName.
        if (fileName == null || fileName.length() == 0) { return; }
        if (fileName.equals(loadingFileName)) { return; }
        // A load of the file being saved waits until the save settles.
        if (fileName.equals(savingFileName)) { nextFileName = fileName; return; }
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.mitalin.ayat.al_kursi.extra.FILENAME", fileName);
        // Set before the loader starts, so a second call for the same file returns early until a
        // reply clears it.
        loadingFileName = fileName;
        startService(loadIntent);
        if (fileName.equals(nextFileName)) { nextFileName = ""; }
    }

    // Cache map functions

    @Override
    public void setStatusListener(AudioCacheController.StatusListener listener) {
        // One listener at a time: a new call replaces the previous one, and null stops forwarding.
        this.listener = listener;
    }

    public void setItemFlag(String key, boolean flag) {
        // After onDestroy cacheMap is null, so the setters here do nothing.
        if (cacheMap != null) { cacheMap.setFlag(key, flag); }
    }

    @Override
    public void setItemProgress(String key, int progress) {
        if (cacheMap != null) { cacheMap.setProgress(key, progress); }
    }

    @Override
    public void setItemStatus(String key, ItemStatus status) {
        if (cacheMap != null) { cacheMap.setStatus(key, status); }
    }

    @Override
    public CacheItem getItem(String key) {
        // With no map, the getters fall back to CacheItem.empty(), false, or an empty path.
        if (cacheMap != null) { return cacheMap.getItem(key); }
        return CacheItem.empty();
    }

    @Override
    public boolean isDownloaded(String key) {
        if (cacheMap != null) { return cacheMap.isDownloaded(key); }
        return false;
    }

    @Override
    public boolean isCached(String key) {
        if (cacheMap != null) { return cacheMap.isCached(key); }
        return false;
    }

    @Override
    public String getItemPath(String key) {
        if (cacheMap != null) { return cacheMap.getItemPath(key); }
        return "";
    }

    // Broadcast

    final void broadcastGenericError() {
        // Shares the ERROR action with broadcastError but carries an empty FILE and no
        // ERROR_MESSAGE; used where a reply gives no message.
        Intent intent = new Intent();
        intent.setAction("com.mitalin.ayat.al_kursi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mitalin.ayat.al_kursi.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        // Every broadcast here is sent through LocalBroadcastManager, so only receivers in this
        // app process get it.
        Intent intent = new Intent();
        intent.setAction("com.mitalin.ayat.al_kursi.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mitalin.ayat.al_kursi.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mitalin.ayat.al_kursi.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mitalin.ayat.al_kursi.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mitalin.ayat.al_kursi.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mitalin.ayat.al_kursi.extra.FROM_URI", fromUri);
        intent.putExtra("com.mitalin.ayat.al_kursi.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mitalin.ayat.al_kursi.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mitalin.ayat.al_kursi.extra.FROM_URI", fromUri);
        intent.putExtra("com.mitalin.ayat.al_kursi.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mitalin.ayat.al_kursi.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mitalin.ayat.al_kursi.extra.FROM_URI", fromUri);
        intent.putExtra("com.mitalin.ayat.al_kursi.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String key, ItemStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.mitalin.ayat.al_kursi.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, so receivers rebuild it with ItemStatus.valueOf;
        // the item key goes under FILE, not FROM_URI.
        intent.putExtra("com.mitalin.ayat.al_kursi.extra.STATUS", status.name());
        intent.putExtra("com.mitalin.ayat.al_kursi.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mitalin.ayat.al_kursi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mitalin.ayat.al_kursi.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mitalin.ayat.al_kursi.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        // Used for both cancelled saves and cancelled loads; only FILENAME tells them apart.
        Intent intent = new Intent();
        intent.setAction("com.mitalin.ayat.al_kursi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mitalin.ayat.al_kursi.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /* Downloader receiver */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * No null check on cacheMap is needed while this receiver is registered, since onDestroy
         * unregisters it before clearing the map. A reply changes the map only when tagged with
         * the current file or when the map reports the URI as downloaded.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.mitalin.ayat.al_kursi.extra.AUDIO_CACHE_FILENAME");
            // Computed once per reply: after switchCurrentFile, replies still tagged with the
            // previous file name are not current.
            final boolean isCurrent = (fileName != null && fileName.equals(currentFileName));
            if ("com.mitalin.ayat.al_kursi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mitalin.ayat.al_kursi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.mitalin.ayat.al_kursi.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, ItemStatus.DOWNLOADING);
                        // Adds the URI again so later replies treat it as pending even if this
                        // instance's set does not hold it.
                        trackPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.mitalin.ayat.al_kursi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mitalin.ayat.al_kursi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.mitalin.ayat.al_kursi.extra.TO_PATH");
                        cacheMap.setFlag(fromUri, true);
                        // The flag is set before the status so listeners woken by the DOWNLOADED
                        // status already see the item flagged.
                        cacheMap.setStatus(fromUri, ItemStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.mitalin.ayat.al_kursi.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.mitalin.ayat.al_kursi.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    // A cancelled play intent is ignored, so playback failing
                                    // never stops the bookkeeping below.
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }

                        // Read before the URI leaves the set, since removing it first would make
                        // isPending false. Example: two downloads give activeDownloads 2; the
                        // first DOWNLOADED drops it to 1, the second to 0, which saves if changed
                        // and removes the notification.
                        boolean pending = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        if (pending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs for every non-current reply, even one already applied above, and hands
                    // the result to the updater for the cache file it was tagged with.
                    if (isCurrent == false) {
                        // Record the download in the cache file it belongs to
                        String toPath = intent.getStringExtra("com.mitalin.ayat.al_kursi.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0
                            && fromUri != null && fromUri.length() > 0
                            && toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent("com.mitalin.ayat.al_kursi.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // Copies all downloader extras, including AUTOPLAY and
                            // AUTOPLAY_INTENT, then sets the file, key and path the updater
                            // expects.
                            if (intent != null) { updaterIntent.putExtras(intent.getExtras()); }
                            updaterIntent.putExtra("com.mitalin.ayat.al_kursi.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.mitalin.ayat.al_kursi.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mitalin.ayat.al_kursi.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.mitalin.ayat.al_kursi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mitalin.ayat.al_kursi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.mitalin.ayat.al_kursi.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mitalin.ayat.al_kursi.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mitalin.ayat.al_kursi.extra.TO_PATH");
                        String title = "";
                        // The title is the last path segment: "/data/cache/a.mp3" gives "a.mp3";
                        // '\\' is tried only when no '/' exists, and a path with neither is used
                        // whole.
                        if (toPath != null) {
                            title = toPath;
                            int start = title.lastIndexOf('/');
                            if (start < 0) { start = title.lastIndexOf('\\'); }
                            if (start >= 0) {
                                start += 1;
                                title = title.substring(start);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();

                        // Posted under the same id startForeground used, so it updates the single
                        // download notification instead of adding one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.mitalin.ayat.al_kursi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mitalin.ayat.al_kursi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        // Cancellation only sets the status; clients learn of it through the
                        // STATUS_CHANGE broadcast, and the counter logic matches DOWNLOADED.
                        cacheMap.setStatus(fromUri, ItemStatus.CANCELLED);

                        boolean pending = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }

                        if (pending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.mitalin.ayat.al_kursi.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mitalin.ayat.al_kursi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        // The downloader's message is forwarded when present, otherwise the
                        // generic error goes out; the counter then drops as for other endings.
                        cacheMap.setStatus(fromUri, ItemStatus.ERROR);

                        String message = intent.getStringExtra("com.mitalin.ayat.al_kursi.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mitalin.ayat.al_kursi.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mitalin.ayat.al_kursi.extra.FILE", fromUri);
                            errorIntent.putExtra("com.mitalin.ayat.al_kursi.extra.ERROR_MESSAGE", message);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastGenericError();
                        }

                        boolean pending = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }

                        if (pending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    final boolean isPending(String fromUri) {
        // False when nothing is tracked, because the set is null whenever empty.
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /* Cache map saver receiver */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Replies are matched against savingFileName, so a reply for a superseded or unknown save
         * is ignored. savingFileName is cleared before the deferred load, because loadFile would
         * defer again while the name still matches. Example: saving "a", loadFile("a") sets
         * nextFileName; SAVED for "a" clears savingFileName and loadFile("a") starts the loader.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mitalin.ayat.al_kursi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mitalin.ayat.al_kursi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = savingStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }

            // lastSaveTime is left alone on cancel, so hasChanged stays true and the next
            // conditional save tries again.
            if ("com.mitalin.ayat.al_kursi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mitalin.ayat.al_kursi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }

            // As with cancel, lastSaveTime is kept, so a failed save is retried by the next
            // conditional save.
            if ("com.mitalin.ayat.al_kursi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mitalin.ayat.al_kursi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastGenericError();
                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /* Cache map loader receiver */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * LOADED has two modes set by MERGE_AND_DELETE. In xferMode, a map registered under
         * another file name takes in the current map, becomes current, is registered under
         * currentFileName, and the other file is deleted, flagged not found and dropped from the
         * registry; currentFileName does not change. With no map registered under that name
         * nothing happens and no LOADED is sent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mitalin.ayat.al_kursi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mitalin.ayat.al_kursi.extra.FILENAME");
                boolean handled = false;
                boolean xferMode = intent.getBooleanExtra("com.mitalin.ayat.al_kursi.extra.MERGE_AND_DELETE", false);
                if (xferMode) {
                    // Merge the loaded map into the current one and delete its file
                    if (fileName != null && fileName.length() > 0 && fileName.equals(currentFileName) == false) {
                        AudioCacheMap map = getMap(fileName);
                        if (map != null) {
                            map.entryListener = mapListener;
                            map.statusListener = statusListener;
                            if (map != cacheMap && cacheMap != null) { map.mergeFrom(cacheMap); }
                            cacheMap = map;
                            // Registered under the current name so a later switchCurrentFile or
                            // getMap for it finds this merged map.
                            registerMap(currentFileName, cacheMap);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; the delete result is ignored.
                            File file = getFileStreamPath(fileName);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                            @Override
                                            public void onDeleted(boolean status) {}
                                        });
                                deleter.execute(path);
                            }

                            markNotFound(AudioCacheService.this, fileName);
                            registerMap(fileName, null);
                            handled = true;
                        }
                    }

                    if (handled) {
                        // Stamped so the merged contents count as unsaved and reach disk on the
                        // next conditional save.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } else {
                    // Invoked as a requested operation
                    if (fileName != null && fileName.length() > 0 && fileName.equals(currentFileName)) {
                        // loadingFileName is cleared only after this call, so if no map is
                        // registered, the loadFile made inside switchCurrentFile returns early for
                        // this same name.
                        switchCurrentFile(fileName, true);

                        if (fileName.equals(nextFileName)) { nextFileName = ""; }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                    // The load in flight ends with its reply, whether or not its file is current.
                    if (fileName != null && fileName.equals(loadingFileName)) { loadingFileName = ""; }
                }
            }

            // Only the load in flight is reported as cancelled.
            if ("com.mitalin.ayat.al_kursi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mitalin.ayat.al_kursi.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            if ("com.mitalin.ayat.al_kursi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mitalin.ayat.al_kursi.extra.FILENAME");

                boolean xferMode = intent.getBooleanExtra("com.mitalin.ayat.al_kursi.extra.MERGE_AND_DELETE", false);
                if (xferMode) {
                    // A transfer source that is missing is flagged not found with no error;
                    // markNotFound skips a null name.
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastGenericError();
                        loadingFileName = "";
                    }
                }
            }

            if ("com.mitalin.ayat.al_kursi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mitalin.ayat.al_kursi.extra.FILENAME");

                boolean xferMode = intent.getBooleanExtra("com.mitalin.ayat.al_kursi.extra.MERGE_AND_DELETE", false);
                // Errors for transfer loads are dropped; only the load in flight reports one.
                if (xferMode == false) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastGenericError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /* Cache map updater receiver */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mitalin.ayat.al_kursi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mitalin.ayat.al_kursi.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.mitalin.ayat.al_kursi.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.mitalin.ayat.al_kursi.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.mitalin.ayat.al_kursi.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }

                    // The DOWNLOADED broadcast goes out in both branches; only a pending URI also
                    // leaves the set and lowers the counter.
                    boolean pending = isPending(fromUri);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }

                        broadcastDownloaded(fromUri, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            }
            if ("com.mitalin.ayat.al_kursi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mitalin.ayat.al_kursi.extra.KEY");
                // Cancelled or failed updates count down only pending URIs and send no broadcast.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.mitalin.ayat.al_kursi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mitalin.ayat.al_kursi.extra.KEY");
                // Same bookkeeping as a cancelled update: no broadcast, one fewer active download.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
