package com.garvevik.toiletflushing;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Downloads one URI at a time over HTTP into the file at TO_PATH, broadcasting DOWNLOADING,
 * PROGRESS and then DOWNLOADED, CANCELLED or ERROR. Every broadcast carries the request's extras
 * (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT...), so the receiver can
 * tell which cache the download belongs to.
 */
public class FileDownloader extends IntentService {
    /**
     * A CANCEL carries the FROM_URI, AUDIO_CACHE_FILENAME and TIMESTAMP of the requests it is
     * meant to stop.
     */
    static final String ACTION_CANCEL = "com.garvevik.toiletflushing.FileDownloader.action.CANCEL";

    static final String BROADCAST_DOWNLOADING = "com.garvevik.toiletflushing.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.garvevik.toiletflushing.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.garvevik.toiletflushing.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.garvevik.toiletflushing.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.garvevik.toiletflushing.FileDownloader.broadcast.ERROR";

    static final String EXTRA_FROM_URI = "com.garvevik.toiletflushing.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.garvevik.toiletflushing.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.garvevik.toiletflushing.extra.ACCEPT_HEADER";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.garvevik.toiletflushing.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_TIMESTAMP = "com.garvevik.toiletflushing.extra.TIMESTAMP";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.garvevik.toiletflushing.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.garvevik.toiletflushing.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.garvevik.toiletflushing.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.garvevik.toiletflushing.extra.ERROR_MESSAGE";

    // PROGRESS is broadcast at most this often, and once more when the last byte is in.
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    // CANCEL requests received while this service runs. Each cancels the downloads it matches.
    private final List<Intent> cancelRequests = new CopyOnWriteArrayList<>();

    // The request being downloaded, and whether a CANCEL has matched it.
    private volatile Intent currentRequest;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Whether a CANCEL applies to a request: the same URI and cache filename, requested no later
     * than the cancel.
     */
    static boolean isCancelledBy(Intent request, Intent cancel) {
        // A missing timestamp counts as 0. A request made at 1000 is cancelled by a cancel at
        // 1500; one made at 2000 is not.
        return ObjectUtils.equal(request.getStringExtra(EXTRA_FROM_URI), cancel.getStringExtra(EXTRA_FROM_URI))
                && ObjectUtils.equal(request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME), cancel.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME))
                && request.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancel.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here, before queuing, because onHandleIntent runs one download at a
        // time on a worker thread; a cancel queued behind the download it is meant for would only
        // run after it finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequests.add(intent);

            // Read once, so the match and the flag refer to the same request.
            Intent current = currentRequest;
            if (current != null && isCancelledBy(current, intent)) {
                cancelled = true;
            }
        }

        // The cancel is still queued, which keeps the service alive until it is reached;
        // onHandleIntent then skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL is only handled in onStartCommand().
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        // The flag is cleared before the request is published, so a cancel arriving in between
        // is not lost.
        cancelled = false;
        currentRequest = intent;
        // Cancels that arrived before this request started also apply to it.
        for (Intent cancel : cancelRequests) {
            if (isCancelledBy(intent, cancel)) {
                cancelled = true;
            }
        }

        download(intent);
        // Cleared so that later cancels do not flag a download that has finished.
        currentRequest = null;
    }

    private void download(Intent request) {
        // A request cancelled before it began gets CANCELLED without DOWNLOADING.
        if (cancelled) {
            broadcastManager.sendBroadcast(createBroadcast(BROADCAST_CANCELLED, request));
            return;
        }

        broadcastManager.sendBroadcast(createBroadcast(BROADCAST_DOWNLOADING, request));

        File file = new File(request.getStringExtra(EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            // getResponseCode sends the request. Anything but 200 is an error, reported as e.g.
            // "404 Not Found".
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcastError(request, responseCode + " " + connection.getResponseMessage());
                return;
            }

            // An answer of an unacceptable type, such as an HTML error page, is not saved.
            if (isUnacceptable(connection.getContentType(), request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
                // No message: the receiver only learns that the download failed.
                broadcastError(request, null);
                return;
            }

            // -1 when the server gave no length.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always reported.
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is checked between reads, so once data flows a cancel stops the copy
                // within one 8192-byte chunk.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;

                    long now = System.currentTimeMillis();
                    // With a chunk every 100 ms, PROGRESS goes out at 0, 300, 600 ms and so on.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        broadcastProgress(request, progressBytes, totalBytes);
                    }
                }
            }

            // A cancelled download leaves no partial file behind.
            if (cancelled) {
                file.delete();
                broadcastManager.sendBroadcast(createBroadcast(BROADCAST_CANCELLED, request));
                return;
            }

            // Sent even within the interval, so receivers see the final count.
            broadcastProgress(request, progressBytes, totalBytes);
            broadcastManager.sendBroadcast(createBroadcast(BROADCAST_DOWNLOADED, request));
        } catch (IOException ex) {
            // Also removes a partly written file.
            file.delete();
            broadcastError(request, ex.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /*
     * Whether the answer's type, without parameters such as charset, is one of the unacceptable
     * types.
     */
    private static boolean isUnacceptable(String contentType, List<String> unacceptableTypes) {
        if (contentType != null && unacceptableTypes != null) {
            // "text/html; charset=utf-8" becomes "text/html" and is compared ignoring case. A
            // missing header or list never rejects.
            String type = contentType.split(";")[0].trim();
            for (String unacceptable : unacceptableTypes) {
                if (type.equalsIgnoreCase(unacceptable)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Intent createBroadcast(String action, Intent request) {
        Intent broadcast = new Intent(action);
        // Receivers' filters must include CATEGORY_DEFAULT for these broadcasts to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request, AUTOPLAY_INTENT included, goes into each broadcast.
        broadcast.putExtras(request);
        return broadcast;
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent broadcast = createBroadcast(BROADCAST_PROGRESS, request);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        // The total is left out when the server did not give a length.
        if (totalBytes >= 0) {
            broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(Intent request, String message) {
        Intent broadcast = createBroadcast(BROADCAST_ERROR, request);
        if (message != null) {
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
