/*
 * The operations a bound client calls on the cache service's current map: queueing or starting
 * downloads, deleting, reading and setting an item's status, progress and path, and hearing status
 * changes. Keys are the URLs the items were downloaded from.
 */
package com.mitalin.ayat.al_kursi;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache; AudioCacheService implements it on its current map.
 */
public interface AudioCacheController {

    interface StatusListener {
        /**
         * Called with the item's key and its new status.
         */
        void onStatusChanged(String key, CacheItem.ItemStatus status);
    }

    boolean enqueueDownload(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent playIntent);

    boolean deleteItem(String fromUri);

    void setItemProgress(String key, int progress);

    void setItemStatus(String key, CacheItem.ItemStatus status);

    CacheItem getItem(String key);

    boolean isDownloaded(String key);

    boolean isCached(String key);

    String getItemPath(String key);

    /** The client's listener hears every status change of the current map; null removes it. */
    void setStatusListener(StatusListener listener);
}
