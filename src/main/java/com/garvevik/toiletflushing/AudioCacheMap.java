package com.garvevik.toiletflushing;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by key (the URI they are downloaded from), eldest first. The map is bounded by its
 * size: adding an item beyond it removes the eldest entry and deletes that entry's file.
 * Its methods are synchronized, because the loader, saver and updater threads read it too.
 */
public class AudioCacheMap {

    /**
     * Told when an entry leaves the map with its file, or when its file could not be deleted and
     * the entry was kept.
     */
    public interface FileDeleteListener {
        /**
         * removedFromMap is false when the file still exists and could not be deleted. The path is
         * empty for an item without a file.
         */
        void onFileDeleted(String filename, String path, boolean removedFromMap);
    }

    // Placeholder for a cache whose map has not been created yet.
    public static final AudioCacheMap DUMMY = new AudioCacheMap(0, null);

    /**
     * Set directly by the owner; told of every change made through setStatus or
     * setStatusWithProgress, while the map's lock is held.
     */
    public CacheController.StatusListener itemStatusListener;
    public FileDeleteListener deleteListener;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int size, FileDeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
        // Insertion order, not access order: reading an item does not make it younger.
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put. The eldest is only considered past the size, and is kept
                // when its file cannot be deleted, so the map can grow beyond its size.
                return size() > AudioCacheMap.this.size && deleteFile(eldest.getKey(), eldest.getValue());
            }
        };
    }

    /*
     * Delete the file of the entry leaving the map. An entry whose file cannot be deleted stays
     * in the map, so its file is not lost track of.
     */
    private boolean deleteFile(String key, CacheItem item) {
        boolean deleted = true;
        // An empty path means no file; a file that is already gone counts as deleted.
        if (item.path.length() > 0) {
            File file = new File(item.path);
            deleted = !file.exists() || file.delete();
        }
        if (deleteListener != null) {
            deleteListener.onFileDeleted(key, item.path, deleted);
        }
        return deleted;
    }

    /*
     * The item for this key, added to the map if it is not there yet.
     */
    private CacheItem obtainItem(String key) {
        // Callers hold the lock. Adding here may evict the eldest entry and delete its file.
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * The item for this key, or an empty item when the map does not hold it.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is not stored, so reading a missing key never adds or evicts anything.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * The cache folder: the app's cache folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.garvevik.toiletflushing/cache/audio").getAbsolutePath();
    }

    /**
     * A path in the cache folder for this key. The file name keeps the URI's last segment and is
     * prefixed with the key's hash, so two URIs ending alike get different files.
     */
    public String createPath(String key) {
        String name = String.format("%08x", key.hashCode());
        String segment = Uri.parse(key).getLastPathSegment();
        if (segment != null) {
            name += "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = obtainItem(key);
        item.path = path;
        // fileName always follows the path; it is not saved in JSON but rebuilt from the path on
        // load.
        item.fileName = new File(path).getName();
    }

    public synchronized void setCached(String key, boolean cached) {
        obtainItem(key).cached = cached;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        obtainItem(key).status = status;
        notifyStatus(key, status);
    }

    public synchronized void setStatusWithProgress(String key, int progressBytes, CacheItem.Status status) {
        CacheItem item = obtainItem(key);
        item.progress = progressBytes;
        item.status = status;
        notifyStatus(key, status);
    }

    public synchronized void setProgress(String key, int progressBytes) {
        obtainItem(key).progress = progressBytes;
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        if (itemStatusListener != null) {
            itemStatusListener.onStatusChanged(key, status);
        }
    }

    /**
     * Add the other map's items to this one. Where both hold a key the other map's item is taken,
     * unless only this map's item has its file cached.
     */
    public synchronized void merge(AudioCacheMap other) {
        // Locks this map, then the other, so neither changes during the merge.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                // Replaced keys keep their place in the order; new keys go last and may evict the
                // eldest. Both maps then share the same item objects.
                if (item == null || !item.cached || entry.getValue().cached) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * The items as a JSON array, eldest first, as AudioCacheSaver writes them.
     */
    synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("key", entry.getKey());
            // Status is stored by enum name, so renaming a constant makes older files fail to
            // load.
            object.put("status", item.status.name());
            object.put("cached", item.cached);
            object.put("path", item.path);
            object.put("progress", item.progress);
            array.put(object);
        }
        return array;
    }

    /**
     * A map of the given size holding the items of a JSON array written by toJson(), as
     * AudioCacheLoader reads them. It has no listeners yet.
     */
    static AudioCacheMap fromJson(JSONArray array, int size) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(size, null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = CacheItem.empty();
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            item.cached = object.getBoolean("cached");
            item.path = object.getString("path");
            item.fileName = new File(item.path).getName();
            item.progress = object.getInt("progress");
            // Puts go through the size bound with no listener: a file holding more than size items
            // drops its eldest ones, deleting their files where it can.
            map.items.put(object.getString("key"), item);
        }
        return map;
    }
}
