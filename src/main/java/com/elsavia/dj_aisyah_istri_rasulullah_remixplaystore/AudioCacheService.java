package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.collection.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs as a started and a bound service at once: onStartCommand accepts action intents, and onBind
 * hands out a LocalBinder through which callers use the public methods directly. Both paths act on
 * the same fields, and the receivers registered in onCreate are called on the main thread, since
 * LocalBroadcastManager delivers its broadcasts there.
 */
public class AudioCacheService
extends Service
implements CacheStatusHandler
{
    /**
     * Key of the cache file that the map in cache belongs to; it stays empty until setCurrentCache
     * runs. It is written into each download and cancel intent as AUDIO_CACHE_FILENAME, and
     * FileDownloaderReceiver compares that tag with it to tell events for this map from events for
     * another cache file.
     */
    private String currentKey = "";
    private String pendingKey = "";
    /**
     * Process-wide registry of maps by key, shared by every instance of this service and created
     * on the first valid registerCache call. startSaver puts a map here before it passes only the
     * key to the saver service, and the merge branch of AudioCacheLoaderReceiver looks a loaded
     * map up here and removes it afterwards.
     */
    private static Map<String, AudioCacheMap> cacheMap;
    /**
     * Optional extra listener, told of each status change after the STATUS_CHANGE broadcast has
     * gone out; it is skipped while null.
     */
    private CacheStatusHandler.StatusListener listener;
    /**
     * Attached to every map this service creates or adopts, so that a delete result reported by
     * the map becomes a DELETED broadcast on success and an ERROR broadcast with a formatted
     * message on failure.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener(){

        @Override
        public void onDeleteResult(String uri, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(uri, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * onCreate replaces this map if it is missing or is AudioCacheMap.EMPTY.
     */
    private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), this.mapListener);
    /**
     * Attached as the status listener of whichever map is current. Besides broadcasting
     * STATUS_CHANGE, it stamps lastChangeTime, which makes hasPendingChanges true and so lets
     * saveCurrent start a save.
     */
    private CacheStatusHandler.StatusListener cacheListener = new CacheStatusHandler.StatusListener(){

        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState cacheState) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum name, so a receiver can turn it back into a value with
            // CacheItem.CacheState.valueOf.
            intent.putExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.STATUS", cacheState.name());
            intent.putExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.FILE", uri);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(uri, cacheState);
            }
        }
    };
    /**
     * The four receivers stay null until onCreate registers them and go back to null when
     * onDestroy unregisters them. onCreate registers only those that are still null, so none is
     * registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Key of the save in flight, or empty. startSaver skips a second request for the same key, and
     * AudioCacheSaverReceiver acts only on results whose FILENAME equals it, clearing it on each
     * outcome.
     */
    private String savingFile;
    /**
     * All three timestamps are System.currentTimeMillis values. lastChangeTime is stamped on every
     * status change and after each load or merge, saveStartTime is set when a save starts, and
     * lastSavedTime copies saveStartTime once that save is confirmed.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    private long saveStartTime;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of downloads started by requestDownload whose result has not arrived yet. The result
     * handlers lower it and clamp it at zero; reaching zero triggers saveCurrent and
     * stopForeground.
     */
    private int foregroundCount;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Key of the plain load in flight, or empty; loadFile ignores a repeat request for the same
     * key. Merge loads started by requestLoad do not set it.
     */
    private String loadingFile;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate. Every broadcast method sends through it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * URIs this service treats as being downloaded. markDownloading creates the set lazily, and a
     * handler sets it back to null whenever a removal empties it; isDownloading returns false
     * while it is null.
     */
    private Set<String> downloadingUris;

    /**
     * Capacity passed to every AudioCacheMap built in this class.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Each call counts one more download and posts the notification under the same id, so repeated
     * calls replace a single notification rather than adding more, and PROGRESS updates under that
     * id change it in place.
     */
    private void startForegroundNotification(Notification notification) {
        ++this.foregroundCount;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty keys are ignored. A null map removes the key, so registerCache("a", null)
     * drops the entry for "a"; any other map replaces an earlier entry under the key. The registry
     * is created on the first valid call, even when that call only removes.
     */
    public static void registerCache(String key, AudioCacheMap audioCacheMap) {
        if (key != null && key.length() > 0) {
            if (cacheMap == null) {
                cacheMap = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMap != null) {
                if (audioCacheMap != null) {
                    cacheMap.put(key, audioCacheMap);
                } else {
                    cacheMap.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any registerCache call, or when nothing is
     * registered under the key. setCurrentCache takes null as the cue to create a map and load it
     * from file.
     */
    public static AudioCacheMap getCache(String key) {
        AudioCacheMap audioCacheMap = null;
        if (key != null && key.length() > 0 && cacheMap != null) {
            audioCacheMap = cacheMap.get(key);
        }
        return audioCacheMap;
    }

    /**
     * Writes a flag to the private preferences named "AudioCacheService". requestLoad reads
     * that flag to skip keys whose file is gone or has already been merged. apply() writes
     * the flag asynchronously.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    // The "notfound_" prefix must match the name that requestLoad reads back.
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Nothing happens for a null or empty key, a null map, or a key whose save is already running.
     * A different key while another save is in flight replaces savingFile, so from then on only
     * the newer save's results are acted on.
     */
    private void startSaver(String key, AudioCacheMap audioCacheMap) {
        if (key != null && key.length() > 0 && audioCacheMap != null) {
            if (key.equals(this.savingFile)) {
                return;
            }
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered before the service starts, because the intent carries only the
            // key.
            AudioCacheService.registerCache(key, audioCacheMap);
            intent.putExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.FILENAME", key);
            this.savingFile = key;
            // AudioCacheSaverReceiver copies this value into lastSavedTime when SAVED arrives for
            // this key.
            this.saveStartTime = System.currentTimeMillis();
            // ContextCompat.startForegroundService calls startForegroundService on Android O and
            // later, where the started service has to move itself into the foreground shortly
            // after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes the cache for this key current. If no map is registered, a fresh map is registered at
     * once and filled in asynchronously by loadFile. If a map is registered, it takes over this
     * service's listeners. When merge is true, the entries of the outgoing cache are merged into the
     * fresh or registered map before it is swapped in.
     */
    private void setCurrentCache(String key, boolean merge) {
        AudioCacheMap audioCacheMap = AudioCacheService.getCache(key);
        if (audioCacheMap == null) {
            // No map is registered under key: the outgoing map is kept as the merge source while a
            // fresh map replaces it.
            audioCacheMap = this.cache;
            this.cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), this.mapListener);
            if (merge && audioCacheMap != null) {
                this.cache.mergeFrom(audioCacheMap);
            }
            this.cache.statusListener = this.cacheListener;
            // Registered before loadFile, so the key already resolves to this map while the load
            // runs; loadFile does nothing when the same key is already loading.
            AudioCacheService.registerCache(key, this.cache);
            this.loadFile(key);
        } else {
            // A registered map takes over both listeners, so its status changes and delete results
            // are reported through this service.
            audioCacheMap.deleteListener = this.mapListener;
            audioCacheMap.statusListener = this.cacheListener;
            // The identity check keeps a map from being merged into itself when the registered map
            // already is the current one.
            if (merge && this.cache != null && audioCacheMap != this.cache) {
                audioCacheMap.mergeFrom(this.cache);
            }
            this.cache = audioCacheMap;
        }
        // currentKey is set last in both branches; requests made after this point are tagged with
        // the new key.
        this.currentKey = key;
    }

    /**
     * Unlike saveCache, this saves only when a status change or load has happened since the start
     * of the last confirmed save, and always under currentKey.
     */
    private void saveCurrent() {
        if (this.hasPendingChanges()) {
            this.startSaver(this.currentKey, this.cache);
        }
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, so a listener cannot tell which item failed. It
     * is used for failed saves, missing or failed plain loads, and download errors that came
     * without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used when a download error arrives with a message and when a file delete fails.
     */
    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.FILE", uri);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load of the current key and after a successful merge load.
     */
    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.FILENAME", key);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a save or a plain load that was cancelled while it matched savingFile or
     * loadingFile.
     */
    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.FILENAME", key);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reached through mapListener and through the callback in deleteItem, so a delete is announced
     * the same way on either path.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.FROM_URI", uri);
        intent.putExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by FileDownloaderReceiver for items of the current map, and by
     * AudioCacheUpdaterReceiver once another cache file has recorded the download.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.FROM_URI", uri);
        intent.putExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by requestDownload when the item is flagged as downloaded and its file still exists; no
     * new download is started.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.FROM_URI", uri);
        intent.putExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * lastSavedTime is stamped only on a confirmed save, with the time that save started, so a
     * change made while the save is in flight still counts as unsaved.
     */
    private boolean hasPendingChanges() {
        // Example: a change at 1000 and a confirmed save that started at 900 give 1000 > 900, so
        // the change is still pending; a later confirmed save that started at 1200 makes 1000 >
        // 1200 false.
        return this.lastChangeTime > this.lastSavedTime;
    }

    /**
     * Built once and reused. requestDownload and each PROGRESS event set fields on this same
     * builder, so a field set by one call stays until another call overwrites it. The channel id
     * must match the channel that onCreate creates.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * ArraySet ignores a repeated add, so marking a URI in requestDownload and again on its
     * DOWNLOADING broadcast leaves one entry.
     */
    private void markDownloading(String uri) {
        if (this.downloadingUris == null) {
            this.downloadingUris = new ArraySet<String>();
        }
        this.downloadingUris.add(uri);
    }

    /**
     * Starts a save of the current map under the given key whether or not changes are pending;
     * startSaver still ignores an empty key or a save already running for it.
     */
    private void saveCache(String key) {
        this.startSaver(key, this.cache);
    }

    /**
     * Starts AudioCacheLoader with a plain startService for a non-empty key and records the key in
     * loadingFile. A second call for the same key is then ignored until AudioCacheLoaderReceiver
     * clears loadingFile on a matching result.
     */
    final void loadFile(String key) {
        if (key != null && key.length() > 0) {
            if (key.equals(this.loadingFile)) {
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.FILENAME", key);
            this.loadingFile = key;
            this.startService(intent);
            if (key.equals(this.pendingKey)) {
                this.pendingKey = "";
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this instance, so bound callers reach the
        // public methods in the same process.
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Sets up everything the other paths need: the broadcast manager, the notification channel, a
     * map carrying this service's status listener, and one receiver for each worker's result
     * broadcasts.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; earlier versions post the
        // notification without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, hidden on the lock screen, and with no badge, lights or vibration,
            // so the download notification shows quietly.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), this.mapListener);
        }
        // The field initializer passes only the delete listener, so the status listener is
        // attached here.
        this.cache.statusListener = this.cacheListener;
        IntentFilter intentFilter = null;
        if (this.downloaderReceiver == null) {
            // Each filter lists CATEGORY_DEFAULT because an intent matches a filter only if every
            // category it carries appears in the filter, and the broadcasts here carry that
            // category.
            intentFilter = new IntentFilter("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            intentFilter = new IntentFilter("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // savingFile is reset together with the registration, so a leftover key cannot
                // make startSaver skip a new save.
                this.savingFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            intentFilter = new IntentFilter("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                // loadingFile gets the same reset, so a leftover key cannot make loadFile skip a
                // new load.
                this.loadingFile = "";
            }
        }
        if (this.updaterReceiver == null) {
            intentFilter = new IntentFilter("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * The receivers are unregistered first, so the save that saveCurrent starts below runs without
     * this instance hearing its result. The map's listeners are then detached, since the map may
     * still sit in the static registry, and cache is set to null, which turns the public accessors
     * into no-ops or calls that return defaults.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        this.saveCurrent();
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * intent and its action are dereferenced without null checks. Returning START_NOT_STICKY
     * means the system does not restart the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCache.action.START")) {
            // starting the service is all this action does
        } else if (action.equals("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.FILENAME");
            // A SAVE_CACHE without FILENAME falls back to currentKey. If that is empty too, the
            // key stays null or empty and startSaver ignores it.
            if ((key == null || key.length() == 0) && this.currentKey != null && this.currentKey.length() > 0) {
                key = this.currentKey;
            }
            // ONLY_IF_CHANGED defaults to false, so by default the save always starts; when it is
            // true, the save starts only if hasPendingChanges.
            if (!intent.getBooleanExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.ONLY_IF_CHANGED", false) || this.hasPendingChanges()) {
                this.saveCache(key);
            }
        } else if (action.equals("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.FILENAME");
            if ((key == null || key.length() == 0) && this.currentKey != null && this.currentKey.length() > 0) {
                key = this.currentKey;
            }
            // Same fallback to currentKey; loadFile ignores a key that is still empty.
            this.loadFile(key);
        } else if (action.equals("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCache.action.SET_ITEM")) {
            // not handled by this service
        } else if (action.equals("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.AUTOPLAY", false);
            // The autoplay PendingIntent is optional; requestDownload attaches it to the
            // downloader intent only when it is present.
            PendingIntent pendingIntent = intent.getParcelableExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.AUTOPLAY_INTENT");
            this.requestDownload(uri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCache.action.DELETE")) {
            // The boolean result of deleteItem is not used here.
            this.deleteItem(intent.getStringExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * These setters forward to the current map and do nothing once onDestroy has set cache to
     * null.
     */
    public final void setItemState(String uri, CacheItem.CacheState cacheState) {
        if (this.cache != null) {
            this.cache.setState(uri, cacheState);
        }
    }

    public final void setItemBytes(String uri, int bytes) {
        if (this.cache != null) {
            this.cache.setBytes(uri, bytes);
        }
    }

    public final void setItemStateWithBytes(String uri, int bytes, CacheItem.CacheState cacheState) {
        if (this.cache != null) {
            this.cache.setBytesAndState(uri, bytes, cacheState);
        }
    }

    public final void setItemFlag(String uri, boolean downloaded) {
        if (this.cache != null) {
            this.cache.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Goes ahead only with a current map, a non-empty URI, ConnectivityUtils reporting
     * availability and the item flagged as downloaded; otherwise it returns false. Once those hold
     * it returns true, even when the path is empty or the background delete later fails, so true
     * means the request was accepted, not that the file is gone.
     */
    public final boolean deleteItem(final String uri) {
        if (this.cache != null && uri != null && uri.length() > 0 && ConnectivityUtils.isAvailable() && this.cache.isDownloaded(uri)) {
            final String path = this.cache.getFilePath(uri);
            if (path != null && path.length() > 0) {
                // An existing file is deleted through FileDeleteTask, whose callback updates the
                // map and broadcasts; the outcome is not yet known when this method returns.
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback(){

                        @Override
                        public void onResult(boolean deleted) {
                            // On success the item goes back to not downloaded and READY, so a
                            // later requestDownload fetches it again.
                            if (deleted) {
                                AudioCacheService.this.cache.setDownloaded(uri, false);
                                AudioCacheService.this.cache.setState(uri, CacheItem.CacheState.READY);
                                AudioCacheService.this.broadcastDeleted(uri, path);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // The file is already gone: the map is corrected at once and no DELETED
                    // broadcast is sent.
                    this.cache.setDownloaded(uri, false);
                    this.cache.setState(uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * These getters read the current map and return an empty string, false or CacheItem.empty()
     * once onDestroy has cleared it, so callers need not check for null.
     */
    public final String getCacheDirectory() {
        if (this.cache != null) {
            return this.cache.getDirectory();
        }
        return "";
    }

    public final String getTempPath(String uri) {
        if (this.cache != null) {
            return this.cache.getTempPath(uri);
        }
        return "";
    }

    public final String getFilePath(String uri) {
        if (this.cache != null) {
            return this.cache.getFilePath(uri);
        }
        return "";
    }

    public final boolean isDownloaded(String uri) {
        if (this.cache != null) {
            return this.cache.isDownloaded(uri);
        }
        return false;
    }

    /**
     * Asks whether the map holds an entry for the URI at all, while isDownloaded asks about the
     * downloaded flag.
     */
    public final boolean isCached(String uri) {
        if (this.cache != null) {
            return this.cache.contains(uri);
        }
        return false;
    }

    public final CacheItem getItem(String uri) {
        if (this.cache != null) {
            return this.cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * key must be non-null. If it names the current key, nothing happens. Otherwise the
     * outgoing cache is registered and saved under its own key before the switch, so its state is
     * written out before the new one takes over.
     */
    public final void selectCache(String key) {
        if (key.length() > 0) {
            if (this.cache != null) {
                if (key.equals(this.currentKey)) {
                    return;
                }
                // With a named current key, the old map is registered and saved under that key,
                // and then the switch below runs without merging, so the two files stay separate.
                if (this.currentKey != null && this.currentKey.length() > 0) {
                    AudioCacheService.registerCache(this.currentKey, this.cache);
                    this.saveCache(this.currentKey);
                } else {
                    // No key has been named yet, so the unnamed map's entries are merged into the
                    // map for the new key. Example: selectCache("a") right after onCreate merges;
                    // a later selectCache("b") saves "a" and switches without merging.
                    this.setCurrentCache(key, true);
                    return;
                }
            }
            // Also reached with cache null after onDestroy; setCurrentCache then builds a fresh
            // map or adopts the registered one.
            this.setCurrentCache(key, false);
        }
    }

    /**
     * Shorthand form: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean download(String uri) {
        return this.requestDownload(uri, false, false, null);
    }

    /**
     * True only for URIs that markDownloading added and no result handler has removed; false for a
     * null URI or a null set.
     */
    final boolean isDownloading(String uri) {
        if (this.downloadingUris != null && uri != null) {
            return this.downloadingUris.contains(uri);
        }
        return false;
    }

    /**
     * Acts only on items that are QUEUED or DOWNLOADING. The map's state is not changed here but
     * when FileDownloader answers with a CANCELLED broadcast, and the intent carries currentKey so
     * that answer is matched to this map.
     */
    public final void cancelDownload(String uri) {
        if (this.cache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState cacheState = this.cache.getState(uri);
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.FROM_URI", uri);
                intent.putExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.AUDIO_CACHE_FILENAME", this.currentKey);
                this.startService(intent);
            }
        }
    }

    /**
     * Returns true when a download is already tracked, when the file is already present, or when a
     * fresh download starts. Returns false, changing nothing, for no map, an empty URI or no
     * connectivity. A URI flagged as downloaded whose file no longer exists falls through and is
     * downloaded again.
     */
    public final boolean requestDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // Checked before the URI is validated; isDownloading handles a null URI itself.
        if (this.isDownloading(uri)) {
            return true;
        }
        if (this.cache == null || uri == null || uri.length() <= 0) {
            return false;
        }
        // Example: with overwrite false, a flagged item whose file exists gets READY plus
        // ALREADY_IN_CACHE and no download; with overwrite true this check is skipped and the file
        // is downloaded again.
        if (!overwrite && this.cache.isDownloaded(uri)) {
            String path = this.cache.getFilePath(uri);
            if (new File(path).exists()) {
                this.cache.setState(uri, CacheItem.CacheState.READY);
                this.broadcastAlreadyInCache(uri, path);
                return true;
            }
        }
        if (ConnectivityUtils.isAvailable()) {
            // The foreground notification starts only for a download that is started, as only
            // its result broadcast lowers foregroundCount again.
            this.startForegroundNotification(this.getNotificationBuilder().setContentText("").build());
            this.cache.setState(uri, CacheItem.CacheState.QUEUED);
            // The cache directory is created before the downloader starts so that TO_PATH has a
            // parent; the result of mkdirs is not checked.
            new File(this.cache.getDirectory()).mkdirs();
            // The file name has to be stored on the item before getFilePath is read below, because
            // TO_PATH is built from it.
            String fileName = this.cache.createFileName(uri);
            this.cache.setFileName(uri, fileName);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.FROM_URI", uri);
            intent.putExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.TO_PATH", this.cache.getFilePath(uri));
            // Asks for audio through the Accept value and lists text/html as an unacceptable MIME
            // type.
            intent.putExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.AUTOPLAY", autoplay);
            intent.putExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.AUDIO_CACHE_FILENAME", this.currentKey);
            intent.putExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.TIMESTAMP", System.currentTimeMillis());
            if (pendingIntent != null) {
                intent.putExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.AUTOPLAY_INTENT", pendingIntent);
            }
            intent.putExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.OVERWRITE", false);
            ArrayList<String> arrayList = new ArrayList<String>();
            arrayList.add("text/html");
            intent.putStringArrayListExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.UNACCEPTABLE_MIME_TYPES", arrayList);
            this.startService(intent);
            // The URI is tracked only after the downloader has been started.
            this.markDownloading(uri);
            return true;
        }
        return false;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients had unbound.
        return true;
    }

    /**
     * key must be non-null. This loads another cache file only so that its entries can be
     * merged in and the file deleted afterwards. Keys flagged by markNotFound, and the current
     * key, are skipped.
     */
    public final void requestLoad(String key) {
        if (key.length() > 0) {
            boolean notFound = false;
            if (key.length() > 0) {
                SharedPreferences sharedPreferences = this.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + key, false);
                }
            }
            // Unlike loadFile, this records nothing about the request, so calling it twice for one
            // key starts two loads.
            if (!notFound && !key.equals(this.currentKey)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.FILENAME", key);
                // AudioCacheLoaderReceiver takes its merge branch when a result carries
                // MERGE_AND_DELETE set to true.
                intent.putExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }
    }

    /**
     * Reacts only to results whose FILENAME equals savingFile, so results from a save that has
     * since been replaced are ignored. Each matching outcome clears savingFile so the key can be
     * saved again. Only SAVED advances lastSavedTime, so after a cancel or an error the changes
     * stay pending and the next saveCurrent tries again.
     */
    public class AudioCacheSaverReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            if ("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Example: a save starts at 100, a status change lands at 150, and SAVED arrives
                // at 200; lastSavedTime becomes 100, and 150 > 100 keeps hasPendingChanges true.
                if ((key = intent.getStringExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.FILENAME")) != null && key.equals(AudioCacheService.this.savingFile)) {
                    // This stamp marks the changes made before the save started as saved.
                    AudioCacheService.this.lastSavedTime = AudioCacheService.this.saveStartTime;
                    Intent savedIntent = new Intent();
                    // Announced again under this service's own SAVED action, with the same key.
                    savedIntent.setAction("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.FILENAME", key);
                    AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingKey != null && AudioCacheService.this.pendingKey.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingKey);
                        AudioCacheService.this.pendingKey = "";
                    }
                }
            } else if ("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                if ((key = intent.getStringExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.FILENAME")) != null && key.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(key);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingKey != null && AudioCacheService.this.pendingKey.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingKey);
                        AudioCacheService.this.pendingKey = "";
                    }
                }
            } else if ("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCacheSaver.broadcast.ERROR".equals(action) && (key = intent.getStringExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.FILENAME")) != null && key.equals(AudioCacheService.this.savingFile)) {
                // A failed save is reported with the plain error broadcast, which does not carry
                // the key.
                AudioCacheService.this.broadcastError();
                AudioCacheService.this.savingFile = "";
                if (AudioCacheService.this.pendingKey != null && AudioCacheService.this.pendingKey.length() > 0) {
                    AudioCacheService.this.loadFile(AudioCacheService.this.pendingKey);
                    AudioCacheService.this.pendingKey = "";
                }
            }
        }
    }

    /**
     * Results come from two kinds of load, told apart by the MERGE_AND_DELETE extra: plain loads
     * started by loadFile and merge loads started by requestLoad. A plain result counts only for
     * the current key, while a merge result folds another cache file into the current map and
     * retires that file.
     */
    public class AudioCacheLoaderReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            if ("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                boolean merged;
                key = intent.getStringExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    if (intent.getBooleanExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.MERGE_AND_DELETE", false)) {
                        // Merges the loaded cache with the current one, then drops the loaded file
                        merged = false;
                        // A merge result for the current key, or with nothing registered under its
                        // key, changes nothing and sends no broadcast.
                        if (key.length() > 0 && !key.equals(AudioCacheService.this.currentKey)) {
                            // The loaded map is looked up in the static registry under the key
                            // that was loaded.
                            AudioCacheMap audioCacheMap = AudioCacheService.getCache(key);
                            if (audioCacheMap == null) {
                                merged = false;
                            } else {
                                merged = true;
                                if (audioCacheMap != null) {
                                    // The loaded map becomes the current map: it takes both
                                    // listeners, the outgoing map is merged into it, and it is
                                    // registered again under currentKey, the key it will be saved
                                    // as.
                                    audioCacheMap.deleteListener = AudioCacheService.this.mapListener;
                                    audioCacheMap.statusListener = AudioCacheService.this.cacheListener;
                                    if (audioCacheMap != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                        audioCacheMap.mergeFrom(AudioCacheService.this.cache);
                                    }
                                    AudioCacheService.this.cache = audioCacheMap;
                                    AudioCacheService.registerCache(AudioCacheService.this.currentKey, AudioCacheService.this.cache);
                                }
                                // getFileStreamPath resolves the key as a file name in the app's
                                // private files directory. That file is deleted in the background,
                                // and the outcome is not checked.
                                File file = AudioCacheService.this.getFileStreamPath(key);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback(){

                                        @Override
                                        public void onResult(boolean deleted) {
                                        }
                                    }).execute(path);
                                }
                                // Flagging the key and removing its registry entry keep
                                // requestLoad from loading the same file again.
                                AudioCacheService.markNotFound(AudioCacheService.this, key);
                                if (key.length() > 0 && AudioCacheService.cacheMap != null) {
                                    AudioCacheService.cacheMap.remove(key);
                                }
                            }
                        }
                        if (merged) {
                            // Stamping lastChangeTime makes the merged map count as unsaved, so
                            // the next saveCurrent writes it under currentKey.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(key);
                        }
                    } else if (key.equals(AudioCacheService.this.currentKey)) {
                        // getCache(key) now returns whatever map is registered under the key. The
                        // in-memory map is merged into it when the two differ, and it becomes
                        // current.
                        AudioCacheService.this.setCurrentCache(key, true);
                        if (key.equals(AudioCacheService.this.pendingKey)) {
                            AudioCacheService.this.pendingKey = "";
                        }
                        // The freshly loaded state counts as a change, so the next saveCurrent
                        // writes it out.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(key);
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else if ("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.FILENAME");
                // A cancel is reported only for the plain load in flight.
                if (key != null && key.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(key);
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                key = intent.getStringExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.FILENAME");
                if (intent.getBooleanExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.MERGE_AND_DELETE", false)) {
                    // A missing merge source is flagged so that requestLoad does not ask for it
                    // again, while a missing file on a plain load is reported as an error.
                    AudioCacheService.markNotFound(AudioCacheService.this, key);
                } else if (key != null && key.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.FILENAME");
                // Errors from merge loads are dropped without a broadcast; only the plain load in
                // flight is reported.
                if (!intent.getBooleanExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.MERGE_AND_DELETE", false) && key != null && key.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with another cache key. Here KEY carries the URI and PATH the file location, and a
     * result counts against foregroundCount only while the URI is still tracked in
     * downloadingUris.
     */
    public class AudioCacheUpdaterReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String uri;
            if ("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                if ((uri = intent.getStringExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.KEY")) != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.PATH");
                    // When the result carries AUTOPLAY, its PendingIntent is sent. A PendingIntent
                    // that has been cancelled throws CanceledException, which is ignored.
                    if (intent.getBooleanExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException canceledException) {}
                        }
                    }
                    if (AudioCacheService.this.isDownloading(uri)) {
                        // The same release runs after every tracked download result: the URI is
                        // untracked, the set is dropped once empty, and the count is lowered and
                        // clamped at zero. Example: two downloads give a count of 2; the first
                        // result leaves 1 and the notification stays, and the second reaches 0,
                        // saves pending changes and removes the notification.
                        if (AudioCacheService.this.downloadingUris != null) {
                            AudioCacheService.this.downloadingUris.remove(uri);
                            if (AudioCacheService.this.downloadingUris.isEmpty()) {
                                AudioCacheService.this.downloadingUris = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        --AudioCacheService.this.foregroundCount;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveCurrent();
                            // Passing true to stopForeground also removes the notification.
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        // An untracked URI is still announced but leaves the count alone.
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancel or an error for an untracked URI is ignored entirely.
                if ((uri = intent.getStringExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.KEY")) != null && uri.length() > 0 && AudioCacheService.this.isDownloading(uri)) {
                    if (AudioCacheService.this.downloadingUris != null) {
                        AudioCacheService.this.downloadingUris.remove(uri);
                        if (AudioCacheService.this.downloadingUris.isEmpty()) {
                            AudioCacheService.this.downloadingUris = null;
                        }
                    }
                    --AudioCacheService.this.foregroundCount;
                    if (AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveCurrent();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCacheUpdater.broadcast.ERROR".equals(action) && (uri = intent.getStringExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.KEY")) != null && uri.length() > 0 && AudioCacheService.this.isDownloading(uri)) {
                if (AudioCacheService.this.downloadingUris != null) {
                    AudioCacheService.this.downloadingUris.remove(uri);
                    if (AudioCacheService.this.downloadingUris.isEmpty()) {
                        AudioCacheService.this.downloadingUris = null;
                    }
                }
                --AudioCacheService.this.foregroundCount;
                if (AudioCacheService.this.foregroundCount <= 0) {
                    AudioCacheService.this.foregroundCount = 0;
                    AudioCacheService.this.saveCurrent();
                    AudioCacheService.this.stopForeground(true);
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. An event is acted on if it was tagged with the current
     * cache key (isCurrent) or its URI is already in the current cache.
     */
    public class FileDownloaderReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.AUDIO_CACHE_FILENAME");
            // isCurrent is judged against currentKey when the broadcast arrives, so a download
            // requested before a selectCache switch arrives as not current.
            boolean isCurrent = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentKey);
            if ("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.FROM_URI");
                // DOWNLOADING and PROGRESS events for items outside this map that are tagged with
                // another key are ignored.
                if (uri != null && uri.length() > 0 && (isCurrent || AudioCacheService.this.cache.contains(uri))) {
                    String path = intent.getStringExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.TO_PATH");
                    AudioCacheService.this.cache.setState(uri, CacheItem.CacheState.DOWNLOADING);
                    // Marking again is harmless for a download started by requestDownload, and it
                    // adds tracking for a download that reached this map any other way.
                    AudioCacheService.this.markDownloading(uri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.TO_PATH", path);
                    AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // DOWNLOADED can run two blocks, one for an item of this map and one for a tag naming
            // another cache key; a URI present in this map but tagged with another key passes
            // both.
            if ("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cache.contains(uri)) {
                        String path = intent.getStringExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.TO_PATH");
                        AudioCacheService.this.cache.setDownloaded(uri, true);
                        AudioCacheService.this.cache.setState(uri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException canceledException) {}
                            }
                        }
                        // counted is taken before the URI is untracked, because isDownloading
                        // would return false afterwards; it decides whether this result lowers
                        // foregroundCount.
                        boolean counted = isCurrent || AudioCacheService.this.isDownloading(uri);
                        if (AudioCacheService.this.downloadingUris != null) {
                            AudioCacheService.this.downloadingUris.remove(uri);
                            if (AudioCacheService.this.downloadingUris.isEmpty()) {
                                AudioCacheService.this.downloadingUris = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        if (counted) {
                            --AudioCacheService.this.foregroundCount;
                            if (AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveCurrent();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrent) {
                        // The download belongs to another cache file, so the updater records it there
                        String path = intent.getStringExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.TO_PATH");
                        // If the tag, URI or path is missing or empty, nothing is handed to the
                        // updater. The original extras are copied first so the AUTOPLAY values
                        // carry over, and the three extras set after them take precedence over
                        // copied ones with the same names.
                        if (cacheFileName != null && !cacheFileName.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.KEY", uri);
                            updaterIntent.putExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || AudioCacheService.this.cache.contains(uri))) {
                    long progressBytes = intent.getLongExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.TO_PATH");
                    String fileName;
                    // Example: "/cache/a/song.mp3" gives "song.mp3", "dir\song.mp3" gives
                    // "song.mp3", and a path with neither separator is used whole; a null path
                    // gives an empty name.
                    if (path != null) {
                        // file name after the last '/' or, failing that, the last '\'
                        int separatorIndex = path.lastIndexOf('/');
                        if (separatorIndex < 0) {
                            separatorIndex = path.lastIndexOf('\\');
                        }
                        fileName = path;
                        if (separatorIndex >= 0) {
                            fileName = path.substring(separatorIndex + 1);
                        }
                    } else {
                        fileName = "";
                    }
                    // setProgress takes ints, so both long counts are narrowed, and a missing
                    // TOTAL_BYTES or PROGRESS_BYTES reads as 0. Posting under the foreground
                    // notification's id updates that notification in place.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int)totalBytes, (int)progressBytes, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || AudioCacheService.this.cache.contains(uri))) {
                    // The cancelled state is recorded for any item of this map, but only a
                    // current-tagged or tracked download also releases the count.
                    AudioCacheService.this.cache.setState(uri, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || AudioCacheService.this.isDownloading(uri)) {
                        if (AudioCacheService.this.downloadingUris != null) {
                            AudioCacheService.this.downloadingUris.remove(uri);
                            if (AudioCacheService.this.downloadingUris.isEmpty()) {
                                AudioCacheService.this.downloadingUris = null;
                            }
                        }
                        --AudioCacheService.this.foregroundCount;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveCurrent();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || AudioCacheService.this.cache.contains(uri))) {
                    AudioCacheService.this.cache.setState(uri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE is forwarded, with the URI as FILE. Without a
                    // message, the plain error broadcast is sent.
                    if (message != null && message.length() > 0) {
                        AudioCacheService.this.broadcastErrorMessage(uri, message);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    // As with CANCELLED, the count is released only for a current-tagged or
                    // tracked download.
                    if (isCurrent || AudioCacheService.this.isDownloading(uri)) {
                        if (AudioCacheService.this.downloadingUris != null) {
                            AudioCacheService.this.downloadingUris.remove(uri);
                            if (AudioCacheService.this.downloadingUris.isEmpty()) {
                                AudioCacheService.this.downloadingUris = null;
                            }
                        }
                        --AudioCacheService.this.foregroundCount;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveCurrent();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
