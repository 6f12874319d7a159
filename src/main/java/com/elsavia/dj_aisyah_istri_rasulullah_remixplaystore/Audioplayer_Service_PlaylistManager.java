package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service manages the current playlist: it loads it from a file, saves it into a file and
 * expands its tracks from string-array resources. Each of these tasks is started whenever an
 * {@link Intent} is delivered/enqueued into it.
 */
	public class Audioplayer_Service_PlaylistManager extends IntentService {
	    /**
	     * The intent action used for loading a playlist file and making it the current playlist.
	     */
	    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	    /**
	     * The intent action used for expanding the current playlist.
	     */
	    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	    /**
	     * The intent action used for saving the current playlist into a file.
	     */
	    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	    /**
	     * The intent action used for canceling the current activity of this service.
	     */
	    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	    /**
	     * Key under which the last status name is kept in this service's private preferences, so
	     * other components can read it back with readStatus.
	     */
	    public static final String STATUS_KEY = "STATUS";
	    /**
	     * The intent action used when broadcasting the event that a playlist has been successfully
	     * loaded from a file.
	     */
	    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	    /**
	     * The intent action used when broadcasting the event that we tried, but failed to load a playlist
	     * from a file. You can find out what the play list service was trying to load as well as its
	     * status by extracting the {@see extra.FILENAME} and {@see extra.STATUS} values
	     * from the enclosed intent.
	     */
	    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	    /**
	     * The intent action used when broadcasting the event that a playlist has been successfully
	     * saved into a file.
	     */
	    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	    /**
	     * The intent action used when broadcasting the event that the tracks of a playlist were successfully
	     * expanded.
	     */
	    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	    /**
	     * The intent action used when broadcasting an event warning about an error being found during
	     * the activity of this service. The {@see extra.STATUS} value is passed as an extra, together
	     * with the file name and the playlist id when they are known.
	     */
	    public static final String ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	    /**
	     * Extra keys shared by request and broadcast intents; senders and receivers must use these
	     * exact strings.
	     */
	    public static final String EXTRA_FILENAME = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.PlaylistManager.extra.FILENAME";
	    public static final String EXTRA_MAX_AGE_MILLISECS = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.PlaylistManager.extra.MAX_AGE_MILLISECS";
	    public static final String EXTRA_FILES_RES_ID = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.PlaylistManager.extra.FILES_RES_ID";
	    public static final String EXTRA_TITLES_RES_ID = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.PlaylistManager.extra.TITLES_RES_ID";
	    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	    public static final String EXTRA_STATUS = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.PlaylistManager.extra.STATUS";
	    public static final String EXTRA_PLAYLIST_ID = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.PlaylistManager.extra.PLAYLIST_ID";
	    /**
	     * Static so the current playlist outlives this service instance, which IntentService stops
	     * once its queue is empty.
	     */
	    private static Playlist currentPlaylist;
	    private volatile Playlist.PlaylistLoader loader;
	    private volatile Playlist.PlaylistBuilder builder;
	    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    // This is needed to broadcast an event when the playlist has been set properly, in this or other activity
	    private LocalBroadcastManager broadcastManager;
	    // This will remember if this service has been requested to be canceled, so that ongoing activities
	    // can be aborted
	    private volatile boolean cancelled;

	    /**
	     * The name only labels the worker thread; intents are handled one at a time on it, in
	     * arrival order.
	     */
	    public Audioplayer_Service_PlaylistManager() {
	        super("Audioplayer_1586399366_814f918f53_PlaylistManager");
	    }

	    /**
	     * A max age of 0 disables the age check in loadPlaylist, so the file is accepted however
	     * old it is.
	     */
	    static Intent createLoadIntent(Context context, String filename) {
	        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_Service_PlaylistManager.class);
	        intent.putExtra(EXTRA_FILENAME, filename);
	        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	        return intent;
	    }

	    /**
	     * Returns null when the file is missing, unreadable, cancelled, failed or too old; only
	     * then does the status carry the reason.
	     */
	    private Playlist loadPlaylist(String filename, long maxAge) {
	        this.loader = new Playlist.PlaylistLoader();
	        Playlist playlist = null;
	        if (this.loader != null) {
	            try {
	                // If the playlist is too old, then we ignore it!
	                long now = System.currentTimeMillis();
	                this.loader.readFile(this, filename);
	                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
	                    long lastModified = this.loader.timestamp;
	                    long age = now - lastModified;
	                    // maxAge <= 0 means no limit. A negative age (a timestamp in the future)
	                    // is rejected. Example: maxAge 86400000 with a file 90000000 ms old gives
	                    // STALE.
	                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
	                        playlist = this.loader.getPlaylist(this);
	                        // A body that was not read (the loader was cancelled) is not FRESH
	                        if (playlist != null) {
	                            setStatus(PlaylistStatus.FRESH);
	                            // The audio service is told about the playlist here; only afterwards
	                            // does the caller decide whether to make it current.
	                            AudioService.onPlaylistLoaded(playlist);
	                        }
	                    } else {
	                        // Playlist is too old to be used fresh
	                        setStatus(PlaylistStatus.STALE);
	                    }
	                }
	                // A loader can end failed without throwing; that is an error too.
	                if (this.loader.isFailed()) {
	                    setStatus(PlaylistStatus.ERROR_LOADING);
	                }
	            } catch (FileNotFoundException ex) {
	                setStatus(PlaylistStatus.NOT_FOUND);
	            } catch (IOException ex) {
	                ex.printStackTrace();
	                setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	        }
	        return playlist;
	    }

	    /**
	     * This methods returns the last status code left in preferences, by this or any other activity
	     * taking care of loading or saving a playlist file.
	     *
	     * @param context The context from where to find the preferences holding the playlist status.
	     * @return The last {@link PlaylistStatus} marked in preferences.
	     */
	    static PlaylistStatus readStatus(ContextWrapper context) {
	        PlaylistStatus status = PlaylistStatus.UNKNOWN;
	        // Must match the preferences name used in saveStatus, or the status written there is
	        // never found.
	        SharedPreferences prefs = context.getSharedPreferences("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.Audioplayer_1586399366_814f918f53.PlaylistManager", Context.MODE_PRIVATE);
	        if (prefs != null && prefs.contains(STATUS_KEY)) {
	            String storedName = prefs.getString(STATUS_KEY, status.name());
	            // valueOf throws if the stored name is not a PlaylistStatus constant, for example
	            // after a constant is renamed.
	            status = PlaylistStatus.valueOf(storedName);
	        }
	        return status;
	    }

	    public static String getActionPrefix() {
	        return "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.Audioplayer_1586399366_814f918f53.PlaylistManager.";
	    }

	    static void setCurrentPlaylist(Playlist playlist) {
	        currentPlaylist = playlist;
	    }

	    /**
	     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	     * broadcast.
	     */
	    private void savePlaylist(Playlist playlist, String filename) {
	        boolean error = true;
	        if (playlist != null && filename != null && !"".equals(filename)) {
	            setStatus(PlaylistStatus.SAVING);
	            this.loader = new Playlist.PlaylistLoader(playlist);
	            if (this.loader == null) {
	                return;
	            }
	            try {
	                this.loader.writeFile(this, filename);
	                setStatus(PlaylistStatus.SAVED);
	                // Try to send a broadcast message
	                broadcastPlaylistSaved(filename);
	                error = false;
	            } catch (IOException ex) {
	                ex.printStackTrace();
	            }
	        }
	        if (error) {
	            setStatus(PlaylistStatus.ERROR_SAVING);
	            broadcastError(filename, null);
	        }
	    }

	    /**
	     * Keeps the field for this service's broadcasts and persists the status for other
	     * components that call readStatus.
	     */
	    private void setStatus(PlaylistStatus status) {
	        this.status = status;
	        saveStatus(STATUS_KEY, status);
	    }

	    /**
	     * @param filename Pathname to the playlist file that was last saved.
	     */
	    private void broadcastPlaylistSaved(String filename) {
	        // Try to send a broadcast message to notify that the playlist was successfully saved to a file
	        Intent intent = new Intent();
	        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra(EXTRA_FILENAME, filename);
	        broadcastManager.sendBroadcast(intent);
	    }

	    private void saveStatus(String key, PlaylistStatus status) {
	        SharedPreferences prefs = getSharedPreferences("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.Audioplayer_1586399366_814f918f53.PlaylistManager", Context.MODE_PRIVATE);
	        if (prefs != null) {
	            SharedPreferences.Editor editor = prefs.edit();
	            if (editor != null) {
	                editor.putString(key, status.name());
	                // commit writes synchronously, so the status is stored before the next step of
	                // this worker thread runs.
	                editor.commit();
	            }
	        }
	    }

	    /**
	     * @param filename Pathname to the playlist file that failed to be saved or loaded.
	     * @param playlistId This is a unique sequence that identifies the playlist that we failed to expand.
	     */
	    private void broadcastError(String filename, String playlistId) {
	        // Notify listeners about the error
	        Intent intent = new Intent();
	        intent.setAction(ACTION_BROADCAST_ERROR);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        // Uses the current status field, so setStatus must run before this call to report the
	        // right failure.
	        intent.putExtra(EXTRA_STATUS, status.name());
	        if (filename != null) {
	            intent.putExtra(EXTRA_FILENAME, filename);
	        }
	        if (playlistId != null) {
	            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	        }
	        broadcastManager.sendBroadcast(intent);
	    }

	    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
	        if (playlist != null) {
	            Intent intent = new Intent();
	            intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
	            intent.addCategory(Intent.CATEGORY_DEFAULT);
	            intent.putExtra(EXTRA_FILENAME, filename);
	            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            broadcastManager.sendBroadcast(intent);
	        }
	    }

	    private void broadcastExpandedPlaylist(Playlist playlist) {
	        if (playlist != null) {
	            Intent intent = new Intent();
	            intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
	            intent.addCategory(Intent.CATEGORY_DEFAULT);
	            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            broadcastManager.sendBroadcast(intent);
	        }
	    }

	    static Playlist getCurrentPlaylist() {
	        return currentPlaylist;
	    }

	    /**
	     * Status comes from shared preferences, so this reflects the last state written by any
	     * instance, including a finished or killed one.
	     */
	    static boolean isExpanding(ContextWrapper context) {
	        boolean expanding = false;
	        PlaylistStatus status = readStatus(context);
	        switch(status) {
	        case EXPANDING:
	            expanding = true;
	            break;
	        }
	        return expanding;
	    }

	    /**
	     * EXPANDING counts as loading too, because expansion builds a new current playlist.
	     */
	    static boolean isLoading(ContextWrapper context) {
	        boolean loading = false;
	        switch(readStatus(context)) {
	        case LOADING:
	        case EXPANDING:
	            loading = true;
	            break;
	        }
	        return loading;
	    }

	    /**
	     * EXPANDING counts as saving too, because an expand request can save the result when it
	     * finishes.
	     */
	    static boolean isSaving(ContextWrapper context) {
	        boolean saving = false;
	        switch(readStatus(context)) {
	        case SAVING:
	        case EXPANDING:
	            saving = true;
	            break;
	        }
	        return saving;
	    }

	    /* (non-Javadoc)
	     * @see android.app.Service#onCreate()
	     */
	    @Override
	    public void onCreate() {
	        super.onCreate();

	        // This is needed to broadcast an event when the playlist has been set properly, in this or other activity
	        this.broadcastManager = LocalBroadcastManager.getInstance(this);
	    }

	    /**
	     * (non-Javadoc)
	     *
	     * @see android.app.Service#onDestroy()
	     */
	    @Override
	    public void onDestroy() {
	        // A loader that is writing is left to finish, so a save in progress is not cut off by
	        // destroy.
	        if (this.status != PlaylistStatus.SAVING) {
	            // Make sure any background loader activity has stopped
	            if (this.loader != null) {
	                if (this.loader.isRunning() || this.loader.isPending()) {
	                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	                }
	            }
	        }
	        if (this.builder != null) {
	            if (this.builder.isRunning() || this.builder.isPending()) {
	                this.builder.cancel();
	            }
	        }
	        super.onDestroy();
	    }

	    /* (non-Javadoc)
	     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	     */
	    @Override
	    public int onStartCommand(Intent intent, int flags, int startId) {
	        // Handled on the caller's thread before queueing, so cancellation reaches work that is
	        // already running on the worker thread.
	        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
	            // Remember that this service has been canceled
	            this.cancelled = true;
	            if (this.loader != null) {
	                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if (this.builder != null) {
	                this.builder.cancel();
	            }
	            // All ongoing activities must be stopped
	            stopSelf();
	        }
	        // The cancel intent is still queued; onHandleIntent ignores it.
	        return super.onStartCommand(intent, flags, startId);
	    }

	    /**
	     * (non-Javadoc)
	     *
	     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	     */
	    @Override
	    protected void onHandleIntent(Intent intent) {
	        if (intent != null) {
	            final String action = intent.getAction();
	            if (ACTION_LOAD.equals(action)) {
	                setStatus(PlaylistStatus.LOADING);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // Without the extra, a playlist older than one day (86400000 ms) is treated as
	                // stale.
	                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	                if (filename != null && !"".equals(filename)) {
	                    Playlist newPlaylist = loadPlaylist(filename, maxAge);
	                    // Check whether the loading has been cancelled in the meantime
	                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
	                        setStatus(PlaylistStatus.CANCELLED_LOADING);
	                        broadcastError(filename, null);
	                    } else if (newPlaylist != null) {
	                        // The playlist was successfully loaded from file. Set the current one to it
	                        setCurrentPlaylist(newPlaylist);
	                        // Broadcast an intent with details about the loaded playlist
	                        broadcastPlaylistLoaded(newPlaylist, filename);
	                    } else {
	                        // Broadcast a message warning that the playlist wasn't loaded
	                        Intent notLoadedIntent = new Intent();
	                        notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
	                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The status name tells receivers why nothing was loaded, for example
	                        // NOT_FOUND or STALE.
	                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
	                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	                        this.broadcastManager.sendBroadcast(notLoadedIntent);
	                    }
	                } else {
	                    setStatus(PlaylistStatus.ERROR_LOADING);
	                    broadcastError(filename, null);
	                }
	            } else if (ACTION_EXPAND.equals(action)) {
	                setStatus(PlaylistStatus.EXPANDING);
	                Playlist currentPlaylist = getCurrentPlaylist();
	                // Start expanding the current playlist (NOTE the current playlist should exist at this moment)
	                if (currentPlaylist != null) {
	                    boolean saveAfter = false;
	                    final String playlistId = currentPlaylist.id;
	                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                    // Saving after expansion is only read for a non-empty filename; a null
	                    // filename still reads the flag, and savePlaylist then reports the error.
	                    if (!"".equals(filename)) {
	                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfter);
	                    }
	                    Playlist expandedPlaylist = null;
	                    if (this.cancelled) {
	                        // This activity has been canceled!
	                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                        broadcastError(null, currentPlaylist.id);
	                    } else if (currentPlaylist != null) {
	                        // Get access to the resources used to expand and build the playlist
	                        Resources res = getResources();
	                        if (res != null) {
	                            this.builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
	                            if (this.builder != null) {
	                                // The string arrays holding the values used to initialize the tracks of the expanded playlist
	                                String[] mediaFiles = res.getStringArray(filesResId);
	                                String[] mediaTitles = res.getStringArray(titlesResId);
	                                String[] mediaDescriptions = res.getStringArray(descResId);
	                                String[] mediaTypes = res.getStringArray(typesResId);
	                                // We initialize the playlist builder, so that it can build the playlist in an expanded way
	                                this.builder.source = currentPlaylist.source;
	                                this.builder.author = currentPlaylist.author;
	                                this.builder.description = currentPlaylist.description;
	                                this.builder.coverImage = currentPlaylist.coverImage;
	                                expandedPlaylist = this.builder.addTracks(mediaFiles, mediaTitles, mediaDescriptions, mediaTypes).build();
	                            }
	                        }
	                    }
	                    // A builder left over from an earlier expand request can still report
	                    // cancelled here.
	                    if (this.builder != null && this.builder.isCancelled()) {
	                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                        broadcastError(null, playlistId);
	                    } else if (expandedPlaylist != null) {
	                        setStatus(PlaylistStatus.EXPANDED);
	                        // Tell the audio service about the expanded playlist
	                        AudioService.onPlaylistExpanded(expandedPlaylist);
	                        // The expanded playlist becomes the current one
	                        setCurrentPlaylist(expandedPlaylist);
	                        // Here we broadcast a message telling that the current playlist was expanded successfully
	                        broadcastExpandedPlaylist(expandedPlaylist);
	                        if (saveAfter) {
	                            // Runs after the expanded broadcast, so listeners may see EXPANDED
	                            // before the saved or error broadcast.
	                            savePlaylist(expandedPlaylist, filename);
	                        }
	                    } else if (!this.cancelled) {
	                        setStatus(PlaylistStatus.ERROR_EXPANDING);
	                        broadcastError(null, playlistId);
	                    }
	                } else {
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, null);
	                }
	            } else if (ACTION_SAVE.equals(action)) {
	                setStatus(PlaylistStatus.SAVING);
	                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
	            } else if (ACTION_CANCEL.equals(action)) {
	                //... just do nothing at this stage as an intent with ACTION_CANCEL has already stopped this service in onStartCommand()
	            }
	        }
	    }
	}
