package com.garvevik.toiletflushing;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the title of a remote sound from its URI. */
public class RemoteInfoTask extends TrackInfoTask<String> {

    public RemoteInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        // Only uris[0] is read. An empty call throws ArrayIndexOutOfBoundsException inside the try
        // and gives the empty metadata.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers form is the one that takes a network URI rather than a file path.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTitle(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return StreamMetadata.empty();
        } finally {
            try {
                // Runs on both paths, so the retriever is released even after a failed
                // setDataSource.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
