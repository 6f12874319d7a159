package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

import android.app.IntentService;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Records a finished download in a cache file other than the current one. SET_DOWNLOADED takes
 * the cache AUDIO_CACHE_FILENAME (the registered map, else the one read from its file, else a new
 * one), marks KEY downloaded at PATH and writes the file, in the foreground meanwhile. Broadcasts
 * SAVED with the extras it was given (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...), or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.KEY";
    static final String EXTRA_PATH = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.PATH";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored: the service does not go into the foreground and sends no
        // broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        this.startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        Intent result = new Intent(BROADCAST_ERROR);
        try {
            // The registered map is changed in place, so it and its file stay in step. A separate
            // copy read from the file would be overwritten the next time the saver writes the
            // registered map.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.readFile(this, filename);
                } catch (FileNotFoundException e) {
                    // Only a missing file starts a new map. Any other read failure reaches the
                    // outer catch and is broadcast as ERROR.
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            // Only the last path segment is stored, and getFilePath joins it to getDirectory(). A
            // missing PATH throws here, which is broadcast as ERROR.
            map.setFileName(key, new File(intent.getStringExtra(EXTRA_PATH)).getName());
            map.setDownloaded(key, true);
            // setState also notifies the map's statusListener; a map read or created here has
            // none.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.writeFile(this, filename);
            result.setAction(BROADCAST_SAVED);
            // All of the request's extras are copied into the result, so SAVED carries everything
            // the request had. ERROR carries only KEY.
            result.putExtras(intent);
        } catch (Exception e) {
            // broadcast as ERROR
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        this.stopForeground(true);
    }
}
