package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME (AudioCacheService.getCache) to the app-private file
 * of that name, in the foreground meanwhile, and broadcasts SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCacheSaver.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.FILENAME";
    /**
     * Not AudioCacheService's id: stopping this service's foreground must not remove its
     * download notification.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The service goes into the foreground before the write starts, so it stays in the
        // foreground for the whole write.
        this.startForeground(NOTIFICATION_ID, foregroundNotification(this));
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Intent result = new Intent(BROADCAST_ERROR);
        // The result is null when no cache is registered under that name; then nothing is written
        // and ERROR is sent.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map != null) {
            try {
                map.writeFile(this, filename);
                result.setAction(BROADCAST_SAVED);
            } catch (IOException e) {
                // broadcast as ERROR
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        // Passing true also removes notification 2.
        this.stopForeground(true);
    }

    /**
     * The notification of a cache service running in the foreground, on the "audio_cache"
     * channel, which is created if missing.
     */
    static Notification foregroundNotification(Service service) {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The check means the channel is created
        // once and reused by every later call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel("audio_cache") == null) {
            manager.createNotificationChannel(new NotificationChannel("audio_cache", service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The same notification is used by AudioCacheUpdater with its own id.
        return new NotificationCompat.Builder(service, "audio_cache").setContentTitle(service.getString(R.string.audio_manager_notification_channel)).setSmallIcon(android.R.drawable.stat_sys_download).build();
    }
}
