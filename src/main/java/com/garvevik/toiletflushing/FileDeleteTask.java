package com.garvevik.toiletflushing;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the listener, on the main thread, whether all of
 * them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onDeleteResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= still calls delete() for every path after a failure. A file already missing
            // counts as not deleted; no paths gives true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleteResult(deleted);
    }
}
