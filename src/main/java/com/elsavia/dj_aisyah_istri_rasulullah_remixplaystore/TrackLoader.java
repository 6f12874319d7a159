package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

/**
 * Reads the tags of a track's file off the main thread and answers on it through a
 * {@link LoadCallback}. Error codes: -1 when the path is empty or names no file, -3 when the file
 * can't be read, -2 when the loading was cancelled. On -1 and -3 the failure Runnable runs too.
 */
final class TrackLoader extends AsyncTask<String, Void, TrackResult> {

    interface LoadCallback {
        void onLoaded(TrackResult trackResult);

        void onError(String message, int code);
    }

    private final LoadCallback callback;
    private final Runnable failure;
    private String errorMessage;
    private int errorCode;

    TrackLoader(LoadCallback callback, Runnable failure) {
        this.callback = callback;
        this.failure = failure;
    }

    @Override
    protected TrackResult doInBackground(String... paths) {
        // Only the first path is read; any others are ignored.
        String path = paths[0];
        if (path == null || path.length() == 0 || !new File(path).isFile()) {
            this.errorCode = -1;
            this.errorMessage = "No such file: " + path;
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            TrackDetails details = new TrackDetails();
            details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            details.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A file with none of the four tags gives a result with null details, not an error.
            if (details.artist == null && details.album == null && details.genre == null && details.year == null) {
                details = null;
            }
            return new TrackResult(details);
        } catch (RuntimeException e) {
            this.errorCode = -3;
            this.errorMessage = "Unable to read " + path + ": " + e.getMessage();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing is left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackResult trackResult) {
        if (trackResult != null) {
            this.callback.onLoaded(trackResult);
        } else {
            this.callback.onError(this.errorMessage, this.errorCode);
            // Runs after the callback, and only for codes -1 and -3.
            this.failure.run();
        }
    }

    @Override
    protected void onCancelled() {
        this.callback.onError("Cancelled", -2);
    }
}
