/*
 * Runs as a TrackInfoTask over asset file descriptors: doInBackground points a
 * MediaMetadataRetriever at the descriptor's byte range and returns whatever the inherited
 * readTitle makes of it, or empty metadata on a runtime failure.
 */
package com.garvevik.toiletflushing;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the title of a bundled sound through its asset file descriptor, which it closes. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read; any further arguments are ignored.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length are passed because an asset's descriptor can cover a
            // larger file, and the sound is only the slice it spans.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readTitle(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Any runtime failure yields empty metadata rather than ending the task.
            return StreamMetadata.empty();
        } finally {
            // Release and close each sit in their own try, so a failing release still lets the
            // descriptor close on every path.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
