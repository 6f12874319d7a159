/*
 * Runs playlist work (loading a playlist from a file, expanding it with tracks taken from
 * string-array resources, and saving it back) one request at a time on the IntentService worker
 * thread. Each step records a PlaylistStatus both in the volatile field and in private
 * SharedPreferences, so other components can poll progress through the static getStatus and is…
 * helpers without binding to the service. Results go out as local broadcasts carrying the
 * filename, the playlist id or the status name. The last loaded or expanded playlist is kept in a
 * static field that the expand and save requests read. A cancel request is caught in
 * onStartCommand on the main thread, which flags the loader, the builder and the cancelled field
 * that the worker checks after its long steps.
 */
package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1586399368_f39a41b350_PlaylistManager extends IntentService {
    /**
     * 86,400,000 ms, used only when a load intent carries no max-age extra; createLoadIntent
     * always passes 0, which turns the staleness check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;    // 24 hours

    /**
     * Request actions read by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.example.dj_aisyah_istri_rasulullah_remixplaystore.Audioplayer_1586399368_f39a41b350.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.dj_aisyah_istri_rasulullah_remixplaystore.Audioplayer_1586399368_f39a41b350.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.dj_aisyah_istri_rasulullah_remixplaystore.Audioplayer_1586399368_f39a41b350.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.dj_aisyah_istri_rasulullah_remixplaystore.Audioplayer_1586399368_f39a41b350.PlaylistManager.action.CANCEL";

    /**
     * Results are sent through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.example.dj_aisyah_istri_rasulullah_remixplaystore.Audioplayer_1586399368_f39a41b350.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.example.dj_aisyah_istri_rasulullah_remixplaystore.Audioplayer_1586399368_f39a41b350.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.example.dj_aisyah_istri_rasulullah_remixplaystore.Audioplayer_1586399368_f39a41b350.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.example.dj_aisyah_istri_rasulullah_remixplaystore.Audioplayer_1586399368_f39a41b350.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.example.dj_aisyah_istri_rasulullah_remixplaystore.Audioplayer_1586399368_f39a41b350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Extra keys shared by request intents and result broadcasts; EXTRA_STATUS holds a
     * PlaylistStatus name().
     */
    private static final String EXTRA_FILENAME = "com.example.dj_aisyah_istri_rasulullah_remixplaystore.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.example.dj_aisyah_istri_rasulullah_remixplaystore.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.example.dj_aisyah_istri_rasulullah_remixplaystore.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.dj_aisyah_istri_rasulullah_remixplaystore.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.dj_aisyah_istri_rasulullah_remixplaystore.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.dj_aisyah_istri_rasulullah_remixplaystore.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.example.dj_aisyah_istri_rasulullah_remixplaystore.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.dj_aisyah_istri_rasulullah_remixplaystore.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.example.dj_aisyah_istri_rasulullah_remixplaystore.PlaylistManager.extra.STATUS";

    /**
     * Private preferences file holding the single STATUS key, written by saveStatus and read by
     * getStatus.
     */
    private static final String SHARED_PREFERENCES_FILENAME = "com.example.dj_aisyah_istri_rasulullah_remixplaystore.Audioplayer_1586399368_f39a41b350.PlaylistManager";
    private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";

    /**
     * Assigned in onCreate; every broadcast helper depends on it, so none can run before onCreate.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it outlives a single request and a single service instance; written by
     * broadcastLoaded, broadcastExpanded and setLoadedPlaylist, and read by the expand and save
     * requests.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both touch these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set to true only by a cancel request in onStartCommand.
     */
    private volatile boolean cancelled;

    public Audioplayer_1586399368_f39a41b350_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1586399368_f39a41b350_PlaylistManager");
    }

    /**
     * A max age of 0 means any file age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadPlaylistIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586399368_f39a41b350_PlaylistManager.class);
        loadPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
        loadPlaylistIntent.putExtra(EXTRA_MAX_AGE, 0L);
        return loadPlaylistIntent;
    }

    /**
     * Returns a playlist only when the read completes without cancel or failure, the file is fresh
     * enough and getPlaylist yields one; otherwise it returns null after recording STALE,
     * NOT_FOUND or ERROR_LOADING, or leaves the status untouched when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loadedPlaylist = null;

        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

        this.playlistLoader = new Playlist.PlaylistLoader();

        if (this.playlistLoader != null) {
            try {
                // Taken before reading, so the time spent reading does not add to the file's age.
                long now = System.currentTimeMillis();

                this.playlistLoader.readFile(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long lastUpdated = playlistLoader.timestamp;
                    long age = now - lastUpdated;

                    // With maxAge 86,400,000 and a timestamp 25 hours old, age is 90,000,000,
                    // which exceeds maxAge, so the status becomes STALE and null is returned; a
                    // timestamp in the future gives a negative age and is also treated as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = playlistLoader.getPlaylist(this);

                        // A body that was not read (the loader was cancelled) is not FRESH
                        if (loadedPlaylist != null) {
                            setStatus(PlaylistStatus.FRESH);

                            // AudioService gets the playlist here, before onHandleIntent sends the
                            // loaded broadcast.
                            AudioService.onPlaylistLoaded(loadedPlaylist);
                        }
                    }
                }

                // A loader can end failed without throwing; that is an error too.
                if (playlistLoader.isFailed()) {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Exceptions and a failed loader only record a status here so that one setStatus call
            // covers them all; the success paths have already set their own status.
            if (newStatus != PlaylistStatus.UNKNOWN) {
                setStatus(newStatus);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Works without a running service instance because it reads the persisted value; it returns
     * UNKNOWN when no status has ever been saved.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREFERENCES_KEY_STATUS)) {
            // The stored string is the name() written by saveStatus, so valueOf maps it back to
            // the same constant.
            status = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPrefix() {
        return "com.example.dj_aisyah_istri_rasulullah_remixplaystore.Audioplayer_1586399368_f39a41b350.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that later expand and save requests operate on, without
     * a load request.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. On success it sets SAVED, broadcasts and
     * returns early; bad input or an IOException falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist loadedPlaylist, String filename) {
        if (loadedPlaylist != null && filename != null && !"".equals(filename)) {
            // Save the playlist to a file
            setStatus(PlaylistStatus.SAVING);

            // Kept in the field so onDestroy can see it, although onDestroy leaves the loader
            // alone while the status is SAVING.
            this.playlistLoader = new Playlist.PlaylistLoader(loadedPlaylist);

            if (this.playlistLoader == null) {
                return;
            }

            try {
                this.playlistLoader.writeFile(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * All transitions go through here, so the field and the persisted value stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        saveStatus(SHARED_PREFERENCES_KEY_STATUS, newStatus);
    }

    private void broadcastSaved(String filename) {
        // Notify listeners that the playlist was saved
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(playlistSavedIntent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so getStatus already sees the new value when the
                // broadcast that follows is sent.
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        // Notify listeners that a playlist operation was not successful
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * This helper and the two below read the persisted status, so they reflect the last step of
     * any instance in this process.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still running or pending is marked cancelled, unless a save is in
        // progress, so that a write under way is not interrupted this way.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistBuilder != null) {
            if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
                playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Dispatches on the action; unknown actions and null intents do nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any reading, so isLoadingOrExpanding is true for the
                // whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the 24-hour default applies.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

                    // A cancel can arrive while loadPlaylist runs; it is checked afterwards and
                    // replaces whatever status loadPlaylist recorded with CANCELLED_LOADING.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result covers stale, not-found and failed reads; the not-loaded
                        // broadcast carries the status name so receivers can tell these apart.
                        if (loadedPlaylist != null) {
                            // Notify listeners that the playlist was loaded
                            broadcastLoaded(filename, loadedPlaylist);

                        } else {
                            // Notify listeners that no playlist could be loaded
                            broadcastNotLoaded(filename);

                        }
                    }
                } else {
                    // A missing or empty filename is treated as a loading error, and no file is
                    // touched.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static playlist, not on anything in the intent; without
                // an earlier load or setLoadedPlaylist it ends with ERROR_EXPANDING and no
                // playlist id.
                Playlist loadedPlaylist = Audioplayer_1586399368_f39a41b350_PlaylistManager.loadedPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;

                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;

                    // The default of 0 names no resource, so the intent needs to carry all four
                    // array ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename gives false; a null filename still reads the extra, and if
                    // that is true savePlaylist then ends with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                    } else {
                        if (loadedPlaylist != null) {
                            Resources res = getResources();

                            if (res != null) {
                                // The builder keeps the original id and name; the remaining
                                // metadata is copied onto it below.
                                this.playlistBuilder = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);

                                if (this.playlistBuilder != null) {
                                    String[] sources = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    playlistBuilder.description = loadedPlaylist.description;
                                    playlistBuilder.coverImage = loadedPlaylist.coverImage;
                                    playlistBuilder.author = loadedPlaylist.author;
                                    playlistBuilder.source = loadedPlaylist.source;

                                    expandedPlaylist = playlistBuilder.addTracks(sources, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A builder cancelled from onStartCommand yields CANCELLED_EXPANDING even if
                    // build() returned a playlist.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // The status is set before the broadcasts, so receivers that query it
                            // see EXPANDED.
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the expanded playlist, which broadcastExpanded
                            // below also makes the static playlist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            // Notify listeners that the expanded playlist is ready
                            broadcastExpanded(expandedPlaylist);

                            // Saving comes after the expanded broadcast, so the persisted status
                            // moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else if (!cancelled) {
                            // When the cancelled flag was already set, the error was broadcast
                            // earlier, so a second one is not sent here.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Marks SAVING before the save starts; savePlaylist sets it again only when its
                // input is valid.
                setStatus(PlaylistStatus.SAVING);
                Playlist loadedPlaylist = Audioplayer_1586399368_f39a41b350_PlaylistManager.loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Unlike the loaded broadcast, this one includes the status name, which explains why nothing
     * was loaded.
     */
    private void broadcastNotLoaded(String filename) {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(notLoadedIntent);

    }

    private void broadcastLoaded(String filename, Playlist loadedPlaylist) {
        if (loadedPlaylist != null) {
            Intent playlistLoadedIntent = new Intent();
            playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The static playlist is replaced before sending, so a receiver calling
            // getLoadedPlaylist gets this playlist.
            this.loadedPlaylist = loadedPlaylist;

            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            localBroadcastManager.sendBroadcast(playlistLoadedIntent);
        }

    }

    private void broadcastExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent expandSucceededIntent = new Intent();
            expandSucceededIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            expandSucceededIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The expanded playlist replaces the static one, so later expand or save requests use
            // the expanded version.
            this.loadedPlaylist = expandedPlaylist;

            expandSucceededIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            localBroadcastManager.sendBroadcast(expandSucceededIntent);
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before it is queued, so a cancel can
     * flag the work the worker thread is doing now. The cancel intent is still passed to super and
     * queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                // Asks the service to stop; onDestroy then repeats the cancellation checks for the
                // loader and the builder.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
