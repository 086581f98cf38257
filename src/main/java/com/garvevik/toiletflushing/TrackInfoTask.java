package com.garvevik.toiletflushing;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up a track's metadata off the main thread and hands it to the listener. Subclasses
 * return StreamMetadata.empty() when nothing could be read, never null. A cancelled task
 * tells the listener nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {
    /**
     * May be null, in which case results are dropped.
     */
    private final Listener listener;

    public interface Listener {
        void onTrackInfo(StreamMetadata metadata);
    }

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // AsyncTask calls this on the main thread, and never for a cancelled task.
        if (this.listener != null) {
            this.listener.onTrackInfo(metadata);
        }
    }

    /** The title the retriever found in its data source, or the empty metadata without one. */
    static StreamMetadata readTitle(MediaMetadataRetriever retriever) {
        // extractMetadata returns null when the source carries no title.
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        return title != null ? new StreamMetadata(title) : StreamMetadata.empty();
    }
}
