/*
 * Mutable state of one cache entry, read and written by AudioCacheMap under its lock.
 */
package com.mitalin.ayat.al_kursi;

/**
 * One cached URL: where its file is, whether it is marked cached, its status and download progress.
 */
public class CacheItem {

    public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * An empty path means the item has no file yet.
     */
    String path = "";
    boolean cached;
    ItemStatus status = ItemStatus.READY;
    int progress;

    /** An item for a key the cache does not hold: no path, not cached, READY. */
    public static CacheItem empty() {
        // Returns a new object each time, so a caller's changes never reach other callers.
        return new CacheItem();
    }
}
