package com.garvevik.toiletflushing;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/*
 * Writes the cache map registered for FILENAME (AudioCacheService.registerCacheMap) to that file in
 * the app's files, then broadcasts SAVED, CANCELLED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    static final String ACTION_CANCEL = "com.garvevik.toiletflushing.AudioCacheSaver.action.CANCEL";

    static final String BROADCAST_SAVED = "com.garvevik.toiletflushing.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.garvevik.toiletflushing.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.garvevik.toiletflushing.AudioCacheSaver.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.garvevik.toiletflushing.extra.FILENAME";

    // Differs from the cache service's download notification, so stopping one leaves the other.
    private static final int NOTIFICATION_ID = 1001;

    // Filenames of CANCEL requests; a save of that file not yet started is dropped.
    private final Set<String> cancelledFilenames = Collections.synchronizedSet(new HashSet<String>());

    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Write a cache map as JSON to a file in the app's files.
     */
    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // The JSON is built before the file is opened, so a JSONException leaves the previous file
        // untouched; opening in MODE_PRIVATE truncates it.
        byte[] bytes = map.toJson().toString().getBytes("UTF-8");
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(bytes);
        }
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
        // CANCEL is acted on here, before queuing, so it reaches saves already queued.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The set is synchronized because this runs on the main thread while onHandleIntent
            // runs on the worker thread.
            cancelledFilenames.add(intent.getStringExtra(EXTRA_FILENAME));
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL is only handled in onStartCommand().
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A cancel is used up by the next save of that file; with none queued it waits for a later
        // save.
        if (cancelledFilenames.remove(filename)) {
            broadcast(BROADCAST_CANCELLED, filename);
            return;
        }

        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Nothing is registered under this filename, so there is nothing to write.
        if (map == null) {
            broadcast(BROADCAST_ERROR, filename);
            return;
        }

        try {
            // The map's lock is held only inside toJson, so the file holds one consistent snapshot
            // even if the map changes meanwhile.
            writeMap(this, filename, map);
            broadcast(BROADCAST_SAVED, filename);
        } catch (IOException | JSONException ex) {
            broadcast(BROADCAST_ERROR, filename);
        }
    }

    private void broadcast(String action, String filename) {
        Intent broadcast = new Intent(action);
        // As with the loader, receivers' filters must include CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }
}
