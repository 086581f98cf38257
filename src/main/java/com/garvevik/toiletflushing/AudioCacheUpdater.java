package com.garvevik.toiletflushing;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Applies a finished download to a cache other than the service's current one: the item KEY of
 * the cache AUDIO_CACHE_FILENAME gets the file at PATH, is marked cached and DOWNLOADED, and that
 * cache is written back to its file. The map registered for the cache is used when there is one,
 * else the cache file is read (or started afresh when it does not exist yet).
 * Broadcasts SAVED, CANCELLED or ERROR with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT...).
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Requests carry EXTRA_AUDIO_CACHE_FILENAME, EXTRA_KEY and EXTRA_PATH; the whole request is
     * echoed in the broadcast.
     */
    static final String ACTION_SET_DOWNLOADED = "com.garvevik.toiletflushing.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String ACTION_CANCEL = "com.garvevik.toiletflushing.AudioCacheUpdater.action.CANCEL";

    static final String BROADCAST_SAVED = "com.garvevik.toiletflushing.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.garvevik.toiletflushing.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.garvevik.toiletflushing.AudioCacheUpdater.broadcast.ERROR";

    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.garvevik.toiletflushing.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.garvevik.toiletflushing.extra.KEY";
    static final String EXTRA_PATH = "com.garvevik.toiletflushing.extra.PATH";

    // Differs from the cache service's and the saver's notifications.
    private static final int NOTIFICATION_ID = 1002;

    // CANCEL requests, matched as FileDownloader matches them (the request carries the
    // downloader's FROM_URI, AUDIO_CACHE_FILENAME and TIMESTAMP).
    private final List<Intent> cancelRequests = new CopyOnWriteArrayList<>();

    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Started with startForegroundService, so it has to enter the foreground.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here, before queuing, so it reaches updates already queued.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A CopyOnWriteArrayList, because this adds on the main thread while onHandleIntent
            // iterates on the worker thread.
            cancelRequests.add(intent);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL and any other action end here; cancels were already stored in onStartCommand.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }

        // Every stored cancel is checked; a match drops the update before the cache is read or
        // written.
        for (Intent cancel : cancelRequests) {
            if (FileDownloader.isCancelledBy(intent, cancel)) {
                broadcast(BROADCAST_CANCELLED, intent);
                return;
            }
        }

        String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        try {
            // A registered map is changed in place, so whoever holds it sees the new item too.
            AudioCacheMap map = AudioCacheService.getCacheMap(cacheFilename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.readMap(this, cacheFilename);
                } catch (FileNotFoundException ex) {
                    // No cache file yet: a new map at the default size is started, and this item
                    // becomes its first entry.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }

            // Path and cached are set before the status, because setStatus notifies the listener,
            // which then finds the finished item.
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Goes through writeMap, so on a JSONException the previous file is kept.
            AudioCacheSaver.writeMap(this, cacheFilename, map);

            broadcast(BROADCAST_SAVED, intent);
        } catch (IOException | JSONException ex) {
            broadcast(BROADCAST_ERROR, intent);
        }
    }

    private void broadcast(String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so receivers get KEY, PATH and whatever else the
        // sender added.
        broadcast.putExtras(request);
        broadcastManager.sendBroadcast(broadcast);
    }
}
