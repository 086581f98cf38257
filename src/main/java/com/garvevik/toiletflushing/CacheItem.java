package com.garvevik.toiletflushing;

/**
 * One entry of an AudioCacheMap: the state of a downloadable item and of its file in the cache
 * folder.
 */
public class CacheItem {

    /**
     * Download states (NONE to ERROR) and playback states (PLAYING to STOPPED) of an item.
     */
    public enum Status {
        /**
         * One field holds both groups, so an item is in a download state or a playback state,
         * never both.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public Status status = Status.NONE;

    // Whether the item's file is in the cache folder.
    public boolean cached;

    // The file's name in the cache folder, and its full path.
    public String fileName = "";
    /**
     * Empty, not null, until the item has a file.
     */
    public String path = "";

    // Bytes downloaded or played so far.
    public int progress;

    /**
     * A new item with no status, no file and no progress.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
