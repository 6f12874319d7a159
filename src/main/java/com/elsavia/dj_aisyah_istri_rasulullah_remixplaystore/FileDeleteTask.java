package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread, then tells its callback on the main thread whether
 * every one of them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onResult(boolean deleted);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths at all, the result is true.
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A failed delete of a file that no longer exists still counts as deleted, so missing
            // paths don't fail the task.
            if (!file.delete() && file.exists()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (this.callback != null) {
            this.callback.onResult(deleted);
        }
    }
}
