/*
 * Runs on the IntentService worker thread: reads a saved cache index from the app-private file
 * named in the intent, hands the map to AudioCacheService.registerCache under that same name, and
 * reports the outcome by a local broadcast that echoes the file name and the merge flag.
 */
package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

import android.app.IntentService;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the app-private cache file FILENAME and registers the map under that name
 * (AudioCacheService.registerCache). Broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with
 * FILENAME and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_LOADED = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The action starts as ERROR, so any failure other than a missing file leaves it in place.
        Intent result = new Intent(BROADCAST_ERROR);
        try {
            // FileNotFoundException has to be caught before Exception; a missing file yields
            // FILE_NOT_FOUND and registers nothing.
            AudioCacheService.registerCache(filename, AudioCacheMap.readFile(this, filename));
            result.setAction(BROADCAST_LOADED);
        } catch (FileNotFoundException e) {
            result.setAction(BROADCAST_FILE_NOT_FOUND);
        } catch (Exception e) {
            // an unreadable file: broadcast as ERROR
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        // Passed back unchanged, false when the request lacked it.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        // Only receivers in this process see the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
