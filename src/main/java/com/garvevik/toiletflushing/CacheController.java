package com.garvevik.toiletflushing;

import android.app.PendingIntent;

/**
 * The cache's API, as implemented by AudioCacheService and reached through its binder. Items are
 * keyed by the URI they are downloaded from.
 */
public interface CacheController {

    /**
     * Told of every status change of a cache item.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean requestDownload(String key);

    boolean deleteItem(String key);

    String getCacheDirectory();

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getItemPath(String key);

    String getItemFileName(String key);

    void setItemPinned(String key, boolean pinned);

    void setItemStatus(String key, CacheItem.Status status);

    /**
     * Progress is in bytes, as in CacheItem.progress; an int holds at most 2,147,483,647.
     */
    void setItemStatusWithProgress(String key, int progressBytes, CacheItem.Status status);

    void setItemProgress(String key, int progressBytes);
}
