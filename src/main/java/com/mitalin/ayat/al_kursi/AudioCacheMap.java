/*
 * Holds the cache's items by URL key, creating an item the first time a setter names its key.
 * setPath swaps an item's file and deletes the old one off the main thread through FileDeleter,
 * reporting the result to entryListener. write and read store and load the whole map in one fixed
 * field order. State changes run under the map's own lock, while listeners are called outside it.
 */
package com.mitalin.ayat.al_kursi;

import android.webkit.URLUtil;

import com.mitalin.ayat.al_kursi.CacheItem.ItemStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache's items keyed by URL, their files under cacheDirectory(). Status changes are told to
 * statusListener; a file the map deletes itself is told to entryListener. AudioCacheSaver and
 * AudioCacheUpdater write it to an app-private file with write(), AudioCacheLoader reads it back
 * with read(). Methods are synchronized because those services use the map on their worker thread.
 */
public class AudioCacheMap {

    interface EntryListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** A placeholder map that belongs to no service and no file. */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /**
     * Read once into a local in setStatus, so it may be set or cleared at any time.
     */
    AudioCacheController.StatusListener statusListener;
    EntryListener entryListener;

    /**
     * Guarded by this map's lock, and never handed out.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(EntryListener entryListener) {
        this.entryListener = entryListener;
    }

    /** Copies every item of map into this one; an item under the same key is replaced. */
    void mergeFrom(AudioCacheMap map) {
        // The copies are made under the source's lock and put under this lock, and the two locks
        // are never held together, so two maps merging into each other cannot deadlock. Copying
        // also keeps the two maps from sharing CacheItem objects.
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (map) {
            for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                CacheItem from = entry.getValue();
                CacheItem item = new CacheItem();
                item.path = from.path;
                item.cached = from.cached;
                item.status = from.status;
                item.progress = from.progress;
                copies.put(entry.getKey(), item);
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    private CacheItem item(String key) {
        // Callers already hold the lock. The item created for an unknown key stays in the map and
        // is written by write().
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Marked cached and its file is still on disk. */
    synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached && new File(item.path).exists();
    }

    /** Marked cached; its file may be gone. */
    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /** "" for a key the map does not hold. */
    synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    void setStatus(String key, ItemStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        // Told outside the lock, so the listener may call back into the map.
        AudioCacheController.StatusListener listener = statusListener;
        if (listener != null) { listener.onStatusChanged(key, status); }
    }

    synchronized void setFlag(String key, boolean flag) {
        item(key).cached = flag;
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /** The held item, or CacheItem.empty() for a key the map does not hold. */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Returns the held object itself, not a copy, so the caller sees later changes made by the
        // map.
        return item != null ? item : CacheItem.empty();
    }

    /** The audio_cache folder in the app's private files directory. */
    String cacheDirectory() {
        return new File(CurrentApplication.get().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * The same path for the same URL: the name guessed from the URL after the hex hash of the whole
     * URL, so that two URLs ending in the same name do not share a file.
     */
    String createPath(String uri) {
        // Example: a URL whose hashCode is -1 gives "ffffffff_" followed by the guessed name.
        // toHexString writes a negative hash as eight hex digits.
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(cacheDirectory(), name).getAbsolutePath();
    }

    /** A file left at the item's former path is no longer the item's, so it is deleted. */
    void setPath(final String uri, String path) {
        final String old;
        synchronized (this) {
            CacheItem item = item(uri);
            old = item.path;
            item.path = path;
        }
        // The old file is deleted only when the item had a path, the path really changed, and the
        // file still exists. The deletion runs on FileDeleter's thread.
        if (old.length() > 0 && old.equals(path) == false && new File(old).exists()) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onDeleted(boolean status) {
                    // The listener is read when the deletion ends, so it is whichever listener is
                    // set at that moment.
                    EntryListener listener = entryListener;
                    if (listener != null) { listener.onFileDeleted(uri, old, status); }
                }
            }).execute(old);
        }
    }

    /** The saved form: the item count, then per item its key, path, cached flag, status name, progress. */
    synchronized void write(DataOutputStream out) throws IOException {
        // The field order here must stay the same as in read(), or saved files stop loading.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.cached);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    /** Adds the items saved by write(); a short or bad file throws IOException. */
    synchronized void read(DataInputStream in) throws IOException {
        // A zero or negative count reads no items. Items already held are kept, and a saved key
        // replaces the held one.
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.path = in.readUTF();
            item.cached = in.readBoolean();
            try {
                // An unknown status name becomes an IOException, so a loader reports it as a bad
                // file.
                item.status = ItemStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.progress = in.readInt();
            items.put(key, item);
        }
    }
}
