package com.garvevik.toiletflushing;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/*
 * Reads the cache map saved in FILENAME (app's files), registers it with
 * AudioCacheService.registerCacheMap and broadcasts LOADED; or FILE_NOT_FOUND, CANCELLED or ERROR.
 * Every broadcast carries the FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Sent like a load, with EXTRA_FILENAME; it produces no broadcast of its own.
     */
    static final String ACTION_CANCEL = "com.garvevik.toiletflushing.AudioCacheLoader.action.CANCEL";

    static final String BROADCAST_LOADED = "com.garvevik.toiletflushing.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.garvevik.toiletflushing.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED = "com.garvevik.toiletflushing.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.garvevik.toiletflushing.AudioCacheLoader.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.garvevik.toiletflushing.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.garvevik.toiletflushing.extra.MERGE_AND_DELETE";

    // Filenames of CANCEL requests; a load of that file not yet started is dropped.
    private final Set<String> cancelledFilenames = Collections.synchronizedSet(new HashSet<String>());

    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Read a cache map written by AudioCacheSaver.writeMap, at the default cache size.
     *
     * @throws FileNotFoundException when the file does not exist.
     */
    static AudioCacheMap readMap(Context context, String filename) throws IOException, JSONException {
        // The whole file is gathered first and decoded once, so a UTF-8 character split across two
        // reads stays intact.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (FileInputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        return AudioCacheMap.fromJson(new JSONArray(bytes.toString("UTF-8")), AudioCacheService.getDefaultCacheSize());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here, before queuing, so it reaches loads already queued.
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
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // A cancel is used up by the first queued load of that file; with none queued it stays and
        // drops a later load.
        if (cancelledFilenames.remove(filename)) {
            broadcast(BROADCAST_CANCELLED, filename, mergeAndDelete);
            return;
        }

        try {
            // The map is registered before LOADED goes out, because the service's receiver looks
            // it up by filename.
            AudioCacheService.registerCacheMap(filename, readMap(this, filename));
            broadcast(BROADCAST_LOADED, filename, mergeAndDelete);
        } catch (FileNotFoundException ex) {
            // FileNotFoundException is caught first; as an IOException it would otherwise be
            // reported as ERROR.
            broadcast(BROADCAST_FILE_NOT_FOUND, filename, mergeAndDelete);
        } catch (IOException | JSONException ex) {
            broadcast(BROADCAST_ERROR, filename, mergeAndDelete);
        }
    }

    private void broadcast(String action, String filename, boolean mergeAndDelete) {
        Intent broadcast = new Intent(action);
        // Receivers' filters must list CATEGORY_DEFAULT, since every category of the intent has to
        // appear in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        broadcastManager.sendBroadcast(broadcast);
    }
}
