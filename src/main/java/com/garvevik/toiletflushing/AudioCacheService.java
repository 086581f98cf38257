/*
 * Keeps one current AudioCacheMap of audio items keyed by source URI, and hands the heavy work to
 * other services: AudioCacheSaver writes a map to a named cache file, AudioCacheLoader reads one,
 * FileDownloader fetches files, and AudioCacheUpdater records downloads for a cache that is no
 * longer current. Requests arrive as onStartCommand actions or as CacheController calls on the
 * bound instance. Results come back as local broadcasts to the four inner receivers registered in
 * onCreate. These update the map, pendingDownloads and activeDownloads, then re-broadcast
 * AudioCache events. A static registry holds maps by cache filename. The service stays foreground
 * while downloads run, and when the last one ends it saves if lastChangeTime is newer than
 * lastSaveTime.
 */
package com.garvevik.toiletflushing;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
 * This service performs caching for all components, and provides an API to access it.
 * An instance of AudioCacheMap should be registered for each cache filename, so that
 * it can be loaded/reloaded with the service without having to be set by any component.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Set in onCreate; every outgoing event and every inner receiver goes through this
     * LocalBroadcastManager, so these broadcasts stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache the saver was last started for, or "" once its result arrived; startSaver
     * refuses a second start for the same name, and AudioCacheSaverReceiver ignores results for
     * any other name.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache the loader was last started for, or "" once its result arrived;
     * startLoader and AudioCacheLoaderReceiver use it the same way savingFilename is used for
     * saving.
     */
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Stamped by itemListener and by the loader receiver when a cache is loaded or merged;
     * hasChanges compares it against lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Only updated when a SAVED result matches savingFilename, and then set to saveStartTime
     * rather than the arrival time.
     */
    private long lastSaveTime;
    /**
     * Time startSaver launched the current save; it becomes lastSaveTime when that save succeeds.
     */
    private long saveStartTime;

    // Filename to be loaded once the saver is done.
    private String pendingLoad = "";

    // There can be multiple download requests, so keep track for the foreground service.
    private int activeDownloads;

    /**
     * Built lazily by getNotificationBuilder and reused, so the foreground notification and later
     * progress updates all come from the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    // Keep track of pending downloads, so we don't request the same file more than once.
    // Only files queued by this service are included.
    private Set<String> pendingDownloads;

    /**
     * Passed to each AudioCacheMap this service creates, and set on maps it adopts; a delete that
     * removed the entry becomes a DELETED broadcast, any other outcome an ERROR broadcast whose
     * message names the path.
     */
    private AudioCacheMap.FileDeleteListener mapDeleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String filename, String path, boolean removedFromMap) {
            if (removedFromMap) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // Listen for cache item changes, so we can broadcast the status change.
    private CacheController.StatusListener itemListener = new CacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            // Any status change marks the cache as unsaved, including QUEUED, DOWNLOADING and
            // progress-driven changes, so the next saveIfChanged writes the map.
            lastChangeTime = System.currentTimeMillis();

            Intent broadcast = new Intent();
            broadcast.setAction("com.garvevik.toiletflushing.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.garvevik.toiletflushing.extra.STATUS", status.name());
            broadcast.putExtra("com.garvevik.toiletflushing.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcast);

            // The optional listener gets the same key and status, but only after the local
            // STATUS_CHANGE broadcast has gone out.
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };


    // Cache maps should only be created from context, so keep them in a collection,
    // by cache filename.
    private static Map<String, AudioCacheMap> cacheMaps;

    // Extra listener for status changes, in addition to itemListener.
    private StatusListener listener;

    /**
     * Default cache size is 1024.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Register an instance of AudioCacheMap for the given cache.
     * @param filename The cache name.
     * @param cacheMap AudioCacheMap instance for this cache. Passing null removes this cache map from the collection.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        // A null or empty filename is ignored, so no map is ever registered under an empty name.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                // Passing null for the map unregisters the name instead of storing a null value,
                // which ConcurrentHashMap would reject anyway.
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Get a registered cache map by cache name, or null.
     * @param filename
     * @return AudioCacheMap instance, or null if it hasn't been registered or if
     * no filename was passed.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }

        return null;
    }

    /**
     * Check SharedPreferences to see if a file was marked as not found.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        // The caller must pass a non-null filename; an empty one returns false without touching
        // preferences.
        if (filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                // Reads the same "notfound_" plus filename key in the private "AudioCacheService"
                // preferences that markNotFound writes; a name that was never marked reads as
                // false.
                return sp.getBoolean("notfound_" + filename, false);
            }
        }

        return false;
    }

    /**
     * Mark a file as not found in SharedPreferences.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    // apply() commits in the background, but the in-memory preferences are updated
                    // at once, so an isMarkedNotFound call right after sees true.
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Empty until switchToCache sets it; download stamps it on each request so
     * FileDownloaderReceiver can tell whether a report still belongs to the current cache.
     */
    String currentFilename = "";
    /**
     * Field initializers run in source order, so mapDeleteListener above is already set when this
     * map is built; itemListener is attached later, in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);

    /*
     * Start saving the cache if changes have been made.
     */
    private void saveIfChanged() {
        // Called when the last active download ends and from onDestroy, so a batch of downloads is
        // saved once rather than after each item.
        if (hasChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /*
     * Start the saver, if it is not already running with the same filename.
     * Registers the cache map for the filename, so the saver can find it.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        // Skips empty names, a null map, and a repeat request while a save for the same name is
        // still running; a request for a different name takes over savingFilename, so results for
        // the earlier save are then ignored.
        if (filename != null && filename.length() > 0
                && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // always register map for this filename, since the saver will
            // use whatever we registered
            registerCacheMap(filename, map);
            intent.putExtra("com.garvevik.toiletflushing.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            // Started as a foreground service, because the saver may run after the app leaves the
            // foreground; on Android 8 and later, the started service must then call
            // startForeground promptly.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action. START_NOT_STICKY means the system does not
        // restart the service with a null intent after killing it.
        final String action = intent.getAction();
        // START and SET_ITEM do nothing here; a start intent still creates the service on first
        // use, and onCreate then registers the receivers.
        if (action.equals("com.garvevik.toiletflushing.AudioCache.action.START")) {

        }
        else if (action.equals("com.garvevik.toiletflushing.AudioCache.action.SAVE_CACHE")) // action request to save the cache now
        {
            // With no FILENAME extra, the current cache is saved; if there is no current cache
            // either, the empty or null name reaches startSaver and is ignored there.
            String saveCache = intent.getStringExtra("com.garvevik.toiletflushing.extra.FILENAME");
            if (saveCache == null || saveCache.length() == 0) {
                // fallback to this is what is current
                if (currentFilename != null && currentFilename.length() > 0) {
                    saveCache = currentFilename;
                }
            }
            // Check if saving is needed.
            boolean onlyIfChanged = intent.getBooleanExtra("com.garvevik.toiletflushing.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanges()) {
                saveCache(saveCache);
            }
        }
        else if (action.equals("com.garvevik.toiletflushing.AudioCache.action.LOAD_CACHE")) // action request to load a different cache now
        {
            // Falls back to reloading the current cache; the loader's LOADED result is what makes
            // AudioCacheService switch to the loaded cache.
            String loadCache = intent.getStringExtra("com.garvevik.toiletflushing.extra.FILENAME");
            if (loadCache == null || loadCache.length() == 0) {
                // fallback to this is what is current
                if (currentFilename != null && currentFilename.length() > 0) {
                    loadCache = currentFilename;
                }
            }
            startLoader(loadCache);
        }
        else if (action.equals("com.garvevik.toiletflushing.AudioCache.action.SET_ITEM"))
        {

        }
        else if (action.equals("com.garvevik.toiletflushing.AudioCache.action.DOWNLOAD")) // action request to download a file now
        {
            // The return value is dropped, so a refused request here, such as no network or an
            // empty URI, produces no broadcast.
            download(intent.getStringExtra("com.garvevik.toiletflushing.extra.FROM_URI"),
                    intent.getBooleanExtra("com.garvevik.toiletflushing.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.garvevik.toiletflushing.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.garvevik.toiletflushing.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.garvevik.toiletflushing.AudioCache.action.DELETE")) // action request to delete a downloaded file now
        {
            // The item key comes from the FROM_URI extra, the same key that download uses.
            String filename = intent.getStringExtra("com.garvevik.toiletflushing.extra.FROM_URI");
            deleteItem(filename);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get this instance wrapped in a ServiceBinder and call the CacheController
        // methods on it directly, on the caller's thread.
        ServiceBinder<AudioCacheService> binder = new ServiceBinder<>(this);

        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8; the id "audio_cache" must match the
        // channel id given to the builder in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replace a missing or placeholder map with a new one.
        if (cacheMap == null || cacheMap == AudioCacheMap.DUMMY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
        }
        // The item listener is attached here rather than in the field initializer, so status
        // broadcasts start only once broadcastManager exists.
        cacheMap.itemStatusListener = itemListener;

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.garvevik.toiletflushing.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.garvevik.toiletflushing.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.garvevik.toiletflushing.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.garvevik.toiletflushing.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.garvevik.toiletflushing.FileDownloader.broadcast.ERROR");
            // An intent filter matches only if it holds every category of the intent; each of
            // these broadcasts is expected to carry CATEGORY_DEFAULT, so each filter here adds it.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.garvevik.toiletflushing.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.garvevik.toiletflushing.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.garvevik.toiletflushing.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starting with "" means no save counts as running, so the first startSaver call
                // for any name goes ahead.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.garvevik.toiletflushing.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.garvevik.toiletflushing.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.garvevik.toiletflushing.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.garvevik.toiletflushing.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise, no load counts as running.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            // AudioCacheUpdater reports on downloads applied to caches other than the current one;
            // its SAVED action is distinct from the saver's SAVED.
            IntentFilter updaterFilter = new IntentFilter("com.garvevik.toiletflushing.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.garvevik.toiletflushing.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.garvevik.toiletflushing.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results that arrive afterwards, including the one
        // for the save started below, are not handled by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while cacheMap is still set; startSaver registers the map statically, so the
        // saver can reach it after this instance is gone.
        saveIfChanged();

        // Detach the listeners from the map.
        if (cacheMap != null) {
            // The map may stay in the static registry, so its listeners are cleared to stop it
            // from calling back into a destroyed service.
            cacheMap.itemStatusListener = null;
            cacheMap.deleteListener = null;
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

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    private boolean hasChanges()
    {
        // Example: a status change at 1000, a save started at 1500 and another change at 1700;
        // after SAVED, lastSaveTime is 1500 and 1700 > 1500, so this stays true. A fresh service
        // with both at 0 reports false.
        return lastChangeTime > lastSaveTime;
    }

    final void saveCache(String filename) {
        // The current map is saved under whatever name is given, and startSaver registers it under
        // that name, replacing any map already registered there.
        startSaver(filename, cacheMap);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id matches the one created in onCreate. Ongoing keeps the notification
            // from being swiped away while downloads run, and alert-once keeps progress rebuilds
            // silent.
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

    /*
     * Make this a foreground service every time a download is started, even if it
     * has already been started earlier.
     */
    private void startForegroundNotification(Notification notification) {
        // Called only for a download that is started, so each raise of activeDownloads is matched
        // by that download's completion, cancellation or error.
        activeDownloads++;
        // The same notification id is used for progress updates in FileDownloaderReceiver, so
        // repeat calls and later notify calls replace one notification instead of stacking new
        // ones.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Check whether a download was queued by this service and has not finished yet.
     */
    final boolean isPendingDownload(String key) {
        // pendingDownloads is null whenever it holds nothing, so the null check stands for "no
        // pending downloads".
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            // Created on demand, and set back to null by the receivers when its last key is
            // removed.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Sent instead of DOWNLOADED when download finds the file already on disk, with the same
     * FROM_URI and TO_PATH extras.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.garvevik.toiletflushing.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvevik.toiletflushing.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.garvevik.toiletflushing.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(broadcast);
    }



    /**
     * The key goes in FROM_URI and the file path in TO_PATH, matching the DOWNLOADED and
     * ALREADY_IN_CACHE layouts.
     */
    final void broadcastDeleted(String filename, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.garvevik.toiletflushing.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvevik.toiletflushing.extra.FROM_URI", filename);
        broadcast.putExtra("com.garvevik.toiletflushing.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent by both the downloader and the updater receivers once a download has been recorded.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.garvevik.toiletflushing.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvevik.toiletflushing.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.garvevik.toiletflushing.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries an empty FILE and no message; used for saver and loader failures and for download
     * errors that came without a message.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.garvevik.toiletflushing.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvevik.toiletflushing.extra.FILE", "");

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Shares the ERROR action with broadcastError but adds ERROR_MESSAGE; listeners tell them
     * apart by that extra.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.garvevik.toiletflushing.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvevik.toiletflushing.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.garvevik.toiletflushing.extra.FILE", filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent both after switching to a loaded cache and after merging a loaded cache into the
     * current one; FILENAME is the loaded file in both cases.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.garvevik.toiletflushing.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvevik.toiletflushing.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used for both saver and loader cancellations, so the action alone does not say which of the
     * two was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.garvevik.toiletflushing.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvevik.toiletflushing.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    /*
     * Switch to another cache by updating the pointer
     * to its map and filename. If requested, merge the map for the previous cache
     * into the map for the new cache, if it is not the same map.
     * If no map is registered for the new cache, a new one is created and loaded.
     *
     * The item listener is always set for the current cache.
     * The delete listener is always set.
     */
    final void switchToCache(String filename, boolean mergePreviousMap) {
        // With no registered map, mergePreviousMap has no effect: a new empty map is registered
        // and loaded. When called from the LOADED handler, loadingFilename still equals filename,
        // so the startLoader call there starts nothing.
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
            cacheMap.itemStatusListener = itemListener;

            // Always register the new map
            registerCacheMap(filename, cacheMap);
            startLoader(filename);

        } else {
            // A registered map may not yet carry this service's listeners, so both are attached
            // before it becomes current.
            map.deleteListener = mapDeleteListener;
            map.itemStatusListener = itemListener;
            // Merges the previous current map into the registered one. Example: current "a"
            // switching to a registered "b" leaves b holding both, while a's map stays registered
            // under "a".
            if (mergePreviousMap && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }

        // Updated after cacheMap in both branches, so later downloads are stamped with the cache
        // whose map is current.
        currentFilename = filename;
    }


    /*
     * Start loading the cache if it is not already being loaded.
     */
    final void startLoader(String filename) {
        // A load for a different name takes over loadingFilename, and loader results for the
        // earlier name are then ignored; the loader is started as a plain service, not a
        // foreground one.
        if (filename != null && filename.length() > 0
                && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.garvevik.toiletflushing.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            // Clear the pending load so that it is not started again.
            if (filename.equals(pendingLoad)) {
                pendingLoad = "";
            }
        }
    }

    /**
     * Download one item using a foreground service.
     * The URI is the key to the file.
     *
     * @param fromUri
     * @param overwrite Whether to download again if this file is already cached.
     * If this is false and the cached file exists on disk, this will simply be marked as ready.
     * @return True if download started or the file is already there, false if aborted.
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A repeat request for a download this service already queued reports success without
        // sending a second request.
        if (isPendingDownload(fromUri)) {
            return true;
        }

        // No map or an empty URI falls through to return false, with nothing queued.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // If not overwriting and the file exists, then issue a broadcast and don't
            // attempt to download the file.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                // If the recorded file is missing on disk, control falls through to a fresh
                // download even though overwrite is false.
                String toPath = cacheMap.getPath(fromUri);
                if (new File(toPath).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }

            // When the network check fails, nothing is queued, no status changes and false is
            // returned.
            if (NetworkChecker.isNetworkAvailable()) {
                // The service becomes foreground only for a download that will report back, so
                // the early returns leave no notification behind.
                startForegroundNotification(getNotificationBuilder().setContentText("")
                        .build());
                // Setting QUEUED goes through itemListener, so a STATUS_CHANGE broadcast goes out
                // and the cache is marked as changed.
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                // Creates the cache directory before a path in it is handed to the downloader.
                new File(cacheMap.getDirectory()).mkdirs();
                // A fresh path is stored in the map first, and TO_PATH below reads it back, so the
                // map and the downloader agree on where the file lands.
                String toPath = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.garvevik.toiletflushing.extra.FROM_URI", fromUri);
                intent.putExtra("com.garvevik.toiletflushing.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.garvevik.toiletflushing.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.garvevik.toiletflushing.extra.AUTOPLAY", autoplay);
                // Lets FileDownloaderReceiver route the result: if another cache is current by
                // then, the result is handed to AudioCacheUpdater for this cache.
                intent.putExtra("com.garvevik.toiletflushing.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.garvevik.toiletflushing.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.garvevik.toiletflushing.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader gets OVERWRITE false whatever overwrite was; the argument only
                // decides whether the already-cached shortcut above is taken.
                intent.putExtra("com.garvevik.toiletflushing.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.garvevik.toiletflushing.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);

                // Recorded only after the downloader is started; the DOWNLOADING handler adds the
                // same key again, which the set ignores.
                addPendingDownload(fromUri);

                return true;
            }
        }

        return false;
    }

    @Override
    public final String getCacheDirectory() {
        // After onDestroy, cacheMap is null, so this and the other accessors below fall back to
        // empty or false results instead of throwing.
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    @Override
    public final CacheItem getItem(String filename) {
        if (cacheMap != null) {
            return cacheMap.getItem(filename);
        }
        // Callers get CacheItem.empty() rather than null while there is no map.
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String filename) {
        if (cacheMap != null) {
            return cacheMap.hasItem(filename);
        }
        return false;
    }

    @Override
    public final boolean isCached(String filename) {
        if (cacheMap != null) {
            return cacheMap.isCached(filename);
        }
        return false;
    }

    @Override
    public final String getItemPath(String filename) {
        if (cacheMap != null) {
            return cacheMap.getPath(filename);
        }
        return "";
    }

    @Override
    public final String getItemFileName(String filename) {
        if (cacheMap != null) {
            return cacheMap.getFileName(filename);
        }
        return "";
    }

    /**
     * Set the flag for one item.
     * @param key
     * @param pinned
     */
    @Override
    public final void setItemPinned(String key, boolean pinned) {
        if (cacheMap != null) {
            // Pinning writes the map's cached flag, the same flag a finished download sets and a
            // delete clears.
            cacheMap.setCached(key, pinned);
        }
    }

    /**
     * Set the status for one item.
     *
     * @param key
     * @param status
     */
    @Override
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final void setItemStatusWithProgress(String key, int progressBytes, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatusWithProgress(key, progressBytes, status);
        }
    }

    @Override
    public final void setItemProgress(String key, int progressBytes) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progressBytes);
        }
    }

    @Override
    public final boolean requestDownload(String key) {
        // A plain request: an item that is already cached and on disk is not fetched again, and
        // nothing plays when it arrives.
        return download(key, false, false, null);
    }

    @Override
    public final boolean deleteItem(final String key) {
        // Returns false for no map, an empty key, a failed network check, or an item not marked
        // cached; any cached item returns true, even if its path is empty and nothing is done.
        if (cacheMap != null && key != null && key.length() > 0 && NetworkChecker.isNetworkAvailable()) {
            if (cacheMap.isCached(key)) {
                final String path = cacheMap.getPath(key);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // Delete on a background thread.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {

                            @Override
                            public final void onDeleteResult(boolean success) {
                                if (success) {
                                    // The callback reads the cacheMap field when it runs, so it
                                    // updates whichever map is current at that time.
                                    cacheMap.setCached(key, false);
                                    cacheMap.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        // The file is already gone, so the entry is only unmarked and reset to
                        // READY, with no DELETED broadcast.
                        cacheMap.setCached(key, false);
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /*
     * Broadcasts from AudioCacheUpdater, which applies downloads to caches other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * SAVED fires autoplay and sends DOWNLOADED for any key; only keys this service queued
         * also count activeDownloads down. CANCELLED and ERROR only do that counting.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.garvevik.toiletflushing.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                final String fromUri = intent.getStringExtra("com.garvevik.toiletflushing.extra.KEY");
                if (fromUri != null && !fromUri.isEmpty()) {
                    final String path = intent.getStringExtra("com.garvevik.toiletflushing.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.garvevik.toiletflushing.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvevik.toiletflushing.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) { } // ignore
                        }
                    }
                    // Downloads queued elsewhere still get a DOWNLOADED broadcast, but do not
                    // touch activeDownloads, which only counts this service's downloads.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path);

                        // if this service has no more downloads running, stop foreground
                        // and save the cache.
                        activeDownloads--;
                        // Example: two downloads queued make activeDownloads 2; the first result
                        // leaves 1 and the service stays foreground; the second reaches 0, saves
                        // once and drops the notification. The clamp keeps extra decrements from
                        // going negative.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // Passing true also removes the download notification.
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, path);
                    }
                }

            } else if ("com.garvevik.toiletflushing.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.garvevik.toiletflushing.extra.KEY");
                // Results for keys this service did not queue are ignored entirely.
                if (fromUri != null && !fromUri.isEmpty() && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // if this service has no more downloads running, stop foreground
                    // and save the cache.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            } else if ("com.garvevik.toiletflushing.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.garvevik.toiletflushing.extra.KEY");
                // Handled like CANCELLED; the error itself is not re-broadcast here.
                if (fromUri != null && !fromUri.isEmpty() && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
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

    /**
     * Results are matched to savingFilename; all three outcomes clear it and then start any load
     * waiting on the saver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.garvevik.toiletflushing.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                final String filename = intent.getStringExtra("com.garvevik.toiletflushing.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // The save time is the saver's start, so changes made while the saver was
                    // running still count as unsaved.
                    lastSaveTime = saveStartTime;

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.garvevik.toiletflushing.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.garvevik.toiletflushing.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);

                    savingFilename = "";

                    // startLoader clears pendingLoad only when it starts a load; if the pending
                    // name equals loadingFilename, it starts nothing, and the assignment below
                    // still clears it.
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoader(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.garvevik.toiletflushing.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                final String filename = intent.getStringExtra("com.garvevik.toiletflushing.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime as it was, so hasChanges stays true and
                    // a later save retries.
                    broadcastCancelled(filename);

                    savingFilename = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoader(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.garvevik.toiletflushing.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                final String filename = intent.getStringExtra("com.garvevik.toiletflushing.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save also leaves lastSaveTime as it was, and the ERROR broadcast
                    // does not name the cache.
                    broadcastError();

                    savingFilename = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoader(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // LOADED either merges the loaded cache into the current one (MERGE_AND_DELETE) or
            // switches to it.
            if ("com.garvevik.toiletflushing.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.garvevik.toiletflushing.extra.FILENAME");

                if (intent.getBooleanExtra("com.garvevik.toiletflushing.extra.MERGE_AND_DELETE", false)) {
                    boolean handlingMergeAndDelete = false;
                    if (filename != null && filename.length() > 0) {
                        // Merging a cache into itself is skipped, and so is a loaded cache with no
                        // registered map; neither sends LOADED.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap map = getCacheMap(filename);

                            if (map != null) {

                                if (map != null) {
                                    map.deleteListener = mapDeleteListener;
                                    map.itemStatusListener = itemListener;

                                    // Merge the current map into the loaded map.
                                    if (map != cacheMap && cacheMap != null) {
                                        // The current map's entries go into the loaded map, which
                                        // then becomes current under the current name. Example:
                                        // current "b", loaded "a": a's map absorbs b's and is
                                        // registered as "b".
                                        map.merge(cacheMap);
                                    }

                                    cacheMap = map;

                                    // Register the merged map under the current filename.
                                    registerCacheMap(currentFilename, cacheMap);
                                }

                                handlingMergeAndDelete = true;

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the loaded cache file is looked up.
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // Delete off the UI thread.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {

                                        @Override
                                        public final void onDeleteResult(boolean success) {
                                            if (!success) {
                                                broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    });
                                    task.execute(path);
                                }

                                // The merged-in cache is marked not found in preferences, so
                                // isMarkedNotFound reports true for it from now on.
                                markNotFound(AudioCacheService.this, filename);

                                // This removes only the registry entry for the merged-in name; the
                                // same map object stays registered under the current name.
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    // Free up the old map, which has now been merged.
                                    cacheMaps.remove(filename);
                                }
                            }
                        }
                        // Stamping the change makes the next saveIfChanged write the merged map
                        // under the current name.
                        if (handlingMergeAndDelete) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                        // loadingFilename is not cleared for merged files.
                    }
                } else {
                    // Switch to the loaded cache, merging the previous map into it.
                    if (filename != null && filename.length() > 0 && filename.equals(loadingFilename)) {
                        // Passing true merges the map that was current into the loaded cache's
                        // registered map.
                        switchToCache(filename, true);

                        if (filename.equals(pendingLoad)) {
                            pendingLoad = "";
                        }

                        // A switch counts as a change, so the newly current map is written on the
                        // next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }
            } else if ("com.garvevik.toiletflushing.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.garvevik.toiletflushing.extra.FILENAME");

                if (filename != null && filename.equals(loadingFilename)) {
                    // Only a cancellation for the load in progress is reported and clears
                    // loadingFilename.
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.garvevik.toiletflushing.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.garvevik.toiletflushing.extra.FILENAME");
                // For a merge source, a missing file is only recorded in preferences; no broadcast
                // is sent and loadingFilename is left as it is.
                if (intent.getBooleanExtra("com.garvevik.toiletflushing.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.garvevik.toiletflushing.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.garvevik.toiletflushing.extra.FILENAME");

                // Errors while loading a merge source are ignored; only the load in progress is
                // reported.
                if (!intent.getBooleanExtra("com.garvevik.toiletflushing.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }


    /*
     * Broadcasts for downloading files
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Receives every FileDownloader report, including ones for downloads it did not queue, and
         * uses the extras to decide whether the current map should be updated.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String cacheFilename = intent.getStringExtra("com.garvevik.toiletflushing.extra.AUDIO_CACHE_FILENAME");

            // Downloads for another cache are handed to AudioCacheUpdater.
            boolean forCurrentCache = cacheFilename != null
                    && cacheFilename.equals(currentFilename);

            if ("com.garvevik.toiletflushing.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.garvevik.toiletflushing.extra.FROM_URI");
                // cacheMap is non-null here: onDestroy unregisters this receiver before clearing
                // it, and switchToCache never sets it to null.
                if (fromUri != null && fromUri.length() > 0
                        // Only for the current cache or items in the current map.
                        && (forCurrentCache || cacheMap.hasItem(fromUri))) {
                    final String path = intent.getStringExtra("com.garvevik.toiletflushing.extra.TO_PATH");

                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                    // Track the download as pending.
                    addPendingDownload(fromUri);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.garvevik.toiletflushing.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.garvevik.toiletflushing.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.garvevik.toiletflushing.extra.TO_PATH", path);

                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            if ("com.garvevik.toiletflushing.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String fromUri = intent.getStringExtra("com.garvevik.toiletflushing.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // The current map is updated when the report is for the current cache, or when
                    // that map already holds the key.
                    if (forCurrentCache || cacheMap.hasItem(fromUri)) {
                        final String path = intent.getStringExtra("com.garvevik.toiletflushing.extra.TO_PATH");

                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.garvevik.toiletflushing.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvevik.toiletflushing.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) { } // ignore
                            }
                        }

                        // Taken before the key is removed below, since removal would make
                        // isPendingDownload false.
                        boolean wasPendingDownload = forCurrentCache || isPendingDownload(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path);

                        if (wasPendingDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // When the current map also holds the key, both steps run: the current map was
                    // updated above and the updater is still started for the other cache.
                    if (!forCurrentCache) {
                        // This goes to something other than the current cache,
                        // so use AudioCacheUpdater to apply changes to that cache.
                        final String path = intent.getStringExtra("com.garvevik.toiletflushing.extra.TO_PATH");

                        if (cacheFilename != null && !cacheFilename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && path != null && !path.isEmpty()) {

                            Intent updaterIntent = new Intent("com.garvevik.toiletflushing.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All the downloader's extras are copied, so the updater also gets
                                // the AUTOPLAY and AUTOPLAY_INTENT extras that its SAVED broadcast
                                // later uses.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.garvevik.toiletflushing.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.garvevik.toiletflushing.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.garvevik.toiletflushing.extra.PATH", path);

                            // The updater's SAVED, CANCELLED or ERROR result reaches
                            // AudioCacheUpdaterReceiver, which does the pending and
                            // activeDownloads accounting for this key.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);

                            return;
                        }
                    }
                }
            } else if ("com.garvevik.toiletflushing.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.garvevik.toiletflushing.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (forCurrentCache || cacheMap.hasItem(fromUri))) {
                    // Missing extras read as 0, so a report without totals shows an empty progress
                    // bar rather than failing.
                    final long progress = intent.getLongExtra("com.garvevik.toiletflushing.extra.PROGRESS_BYTES", 0);
                    final long maxProgress = intent.getLongExtra("com.garvevik.toiletflushing.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("com.garvevik.toiletflushing.extra.TO_PATH");
                    String filename = "";
                    // Example: "dir/sub/track.mp3" shows as "track.mp3", "C:\a\b.ogg" as "b.ogg",
                    // and a name with no separator is shown whole.
                    if (path != null) {
                        filename = path;
                        // Prefer the last '/', else the last '\'.
                        int lastIndex = filename.lastIndexOf('/');
                        if (lastIndex < 0) {
                            lastIndex = filename.lastIndexOf('\\');
                        }
                        if (lastIndex >= 0) {
                            filename = filename.substring(lastIndex + 1);
                        }
                    }

                    Notification notification = getNotificationBuilder().setContentText(filename)
                            .setProgress((int)maxProgress, (int)progress, false)
                            .build();

                    // The id is the one given to startForeground, so each update redraws the
                    // foreground notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.garvevik.toiletflushing.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.garvevik.toiletflushing.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0
                        // Only for the current cache or items in the current map.
                        && (forCurrentCache || cacheMap.hasItem(fromUri))) {
                    // The status change itself causes the only outgoing broadcast, through
                    // itemListener's STATUS_CHANGE; there is no separate CANCELLED event.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    boolean wasPendingDownload = forCurrentCache || isPendingDownload(fromUri);

                    if (wasPendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.garvevik.toiletflushing.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.garvevik.toiletflushing.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0
                        // Only for the current cache or items in the current map.
                        && (forCurrentCache || cacheMap.hasItem(fromUri))) {
                    // Besides the STATUS_CHANGE from itemListener, an ERROR broadcast goes out
                    // below, with the downloader's message when there is one.
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                    // The downloader's message goes out in ERROR_MESSAGE, the key in FILE.
                    String error = intent.getStringExtra("com.garvevik.toiletflushing.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        broadcastErrorMessage(fromUri, error);
                    } else {
                        broadcastError();
                    }

                    // For the current cache, a report always counts as this service's download,
                    // even if its key was never recorded as pending.
                    boolean wasPendingDownload = forCurrentCache || isPendingDownload(fromUri);

                    if (wasPendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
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
}
