/*
 * Declares the audio cache operations a bound client calls, most of them addressed by a track's
 * source URI: reading an entry or its path, setting its index, status or flag, starting, queueing
 * or cancelling a download, and deleting it.
 */
package com.pridarex.blackpink.songlyrics;

import android.app.PendingIntent;

/**
 * The calls of AudioCacheService that a bound client makes through its ServiceBinder.
 */
public interface AudioCacheListener {
    /**
     * Told the file and its new state when a cache entry's status changes; AudioCacheMap calls it
     * only when the status really differs.
     */
    interface StatusListener {
        void onStatusChanged(String file, CacheItem.CacheState status);
    }

    void setCurrentFile(String filename);

    void mergeCacheFile(String filename);

    CacheItem getItem(String fromUri);

    boolean containsItem(String fromUri);

    boolean isCached(String fromUri);

    String getItemPath(String fromUri);

    String getItemKey(String toPath);

    void setItemIndex(String fromUri, int toIndex);

    void setItemIndexStatus(String fromUri, int toIndex, CacheItem.CacheState status);

    void setItemStatus(String fromUri, CacheItem.CacheState status);

    void setItemFlag(String fromUri, boolean flagged);

    boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean enqueueDownload(String fromUri);

    boolean deleteItem(String fromUri);

    String getCacheDirectory();
}
