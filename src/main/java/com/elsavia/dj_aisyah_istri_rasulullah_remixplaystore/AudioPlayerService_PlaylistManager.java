/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome through local broadcasts. Progress is kept as a PlaylistStatus, both in
 * a volatile field and in private SharedPreferences, so the static status queries can read it from
 * other components. A loaded or expanded playlist becomes the static current playlist; expand and
 * save both start from it, so a load or setCurrentPlaylist must come first. A cancel intent is
 * handled in onStartCommand on the main thread by flagging the service and the active loader or
 * builder, which the worker checks between steps.
 */
package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.Playlist.PlaylistBuilder;
import com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.Playlist.PlaylistLoader;
import com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioPlayerService_PlaylistManager extends IntentService {

	/**
	 * The broadcast and command action names below all begin with this prefix; the extra keys use
	 * a different one.
	 */
	public static String getActionPrefix() {
		 return "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.Audioplayer_1586399362_d827255eec.PlaylistManager.";
	}
	
	/**
	 * Name of the preferences file that holds a single STATUS entry, stored as a PlaylistStatus
	 * name.
	 */
	private static final String PREFS = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.Audioplayer_1586399362_d827255eec.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	private static final String MAX_AGE_MILLISECS = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String FILENAME = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_ID = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.PlaylistManager.extra.PLAYLIST_ID";
	private static final String TITLES_RES_ID = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String FILES_RES_ID = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.PlaylistManager.extra.FILES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS_EXTRA = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_SAVED_ACTION = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.Audioplayer_1586399362_d827255eec.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_LOADED_ACTION = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.Audioplayer_1586399362_d827255eec.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.Audioplayer_1586399362_d827255eec.PlaylistManager"
			+ ".broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.Audioplayer_1586399362_d827255eec.PlaylistManager"
			+ ".broadcast.PLAYLIST_NOT_LOADED";

	private static final String EXPAND_ACTION = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.Audioplayer_1586399362_d827255eec.PlaylistManager.action.EXPAND";
	private static final String LOAD_ACTION = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.Audioplayer_1586399362_d827255eec.PlaylistManager.action.LOAD";
	private static final String SAVE_ACTION = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.Audioplayer_1586399362_d827255eec.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.Audioplayer_1586399362_d827255eec.PlaylistManager.action.CANCEL";

	private static final String ERROR_ACTION = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.Audioplayer_1586399362_d827255eec.PlaylistManager.broadcast.ERROR";

	/**
	 * 86,400,000 ms is 24 hours. It applies only when a LOAD intent has no max-age extra;
	 * createLoadIntent always sends 0, which disables the staleness check.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any one service instance and is reachable from other classes through
	 * getCurrentPlaylist without an instance.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The loader field is reused for both reading and writing, so a cancel or onDestroy acts on
	 * whichever of the two ran last.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;

	public AudioPlayerService_PlaylistManager() {
		super("Audioplayer_1586399362_d827255eec_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, AudioPlayerService_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any context.
	 * PlaylistStatus.valueOf would throw on a name that is not an enum constant; putStatus only
	 * ever stores value.name().
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, MODE_PRIVATE);
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				storedStatus = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return storedStatus;
	}

	/**
	 * Returns null whenever the file is stale, missing, failed or cancelled, after recording which
	 * of these it was as the status; onHandleIntent then broadcasts that status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before reading, so the time spent in readFile does not count toward the
				// age.
				long now = System.currentTimeMillis();
				loader.readFile(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long dateCreated = loader.timestamp;
					// With the 24-hour default, a file stamped one hour ago gives an age of
					// 3,600,000 and loads; a timestamp in the future gives a negative age and
					// counts as STALE.
					long age = now - dateCreated;
					// a max age of zero or less means the saved playlist never goes stale
					if (maxAgeMillisecs > 0) {
						if (age < 0 || age > maxAgeMillisecs) {
							setStatus(PlaylistStatus.STALE);
							return null;
						} 
					}
					playlist = loader.getPlaylist(this);
					// A body that was not read (the loader was cancelled) is not FRESH
					if (playlist != null) {
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here before onHandleIntent checks for cancellation;
						// the static current playlist is replaced later, by broadcastLoaded, and
						// only when nothing was cancelled.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				// A loader can end failed without throwing; that is an error too.
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to yield NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager, and onCreate runs before any intent reaches
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Updates the field, then persists it; commit writes synchronously, so the static queries see
	 * the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// Set before any checks, so isLoadingOrExpanding reports true while this intent is
				// handled.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// The service-wide flag, the loader's state and the expander's state are all
				// checked; if any of them is cancelled, the result counts as CANCELLED_LOADING.
				if (!cancelled && (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
					if (playlist == null) {
						// The status extra tells receivers why, for example STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
						notLoadedIntent.putExtra(FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					} else {
						broadcastLoaded(filename, playlist);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding rebuilds the static current playlist from string-array resources; it
				// keeps the current id, name, source, author, description and cover image.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = currentPlaylist.id;
				String filename = null;
				Playlist playlist = null;
				Resources resources;
				// All four resource ids default to 0 when absent; Resources.getStringArray accepts
				// only an existing array id, so callers must supply each one.
				int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID,
						0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename still reads the save flag; savePlaylist later rejects it with
				// ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				}
				// A cancel that arrived before building skips the build and is reported here.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
				} else if (currentPlaylist != null) {
					resources = getResources();
					if (resources != null) {
						// The builder is seeded with the current id and name, and the remaining
						// metadata is copied onto it before the tracks are added.
						expander = new PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.source = currentPlaylist.source;
							expander.author = currentPlaylist.author;
							expander.description = currentPlaylist.description;
							expander.coverImage = currentPlaylist.coverImage;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Passes the expanded playlist, which becomes current inside
					// broadcastExpanded, on the line after.
					AudioService.onPlaylistExpanded(playlist);
					broadcastExpanded(playlist);
					// Saves the newly built playlist directly rather than reading the static field
					// back.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else if (!cancelled) {
					// The not-cancelled guard prevents a second error broadcast when the cancelled
					// branch above has already sent one.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename ends in ERROR_SAVING plus an error
				// broadcast.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(FILENAME));
			} else if (CANCEL_ACTION.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Writes through a PlaylistLoader that wraps the given playlist, moving the status from SAVING
	 * to SAVED or ERROR_SAVING and broadcasting either way.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared field so onDestroy can recognize a save in progress through the
		// SAVING status and leave it running.
		loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.writeFile(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(PLAYLIST_SAVED_ACTION);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(PLAYLIST_LOADED_ACTION);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before sending, so any receiver that calls getCurrentPlaylist sees the new
			// playlist.
			currentPlaylist = playlist;
			loadedIntent.putExtra(FILENAME, filename);
			loadedIntent.putExtra(PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(loadedIntent);
		}
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent expandedIntent = new Intent();
			expandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			expandedIntent.putExtra(PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(expandedIntent);
		}
	}

	/**
	 * The status extra is read from the field at send time, which is why every caller sets the
	 * status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_ACTION);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			errorIntent.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other code install a playlist, which the expand and save actions then work on without a
	 * load.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; when onHandleIntent gets it, nothing
		// happens.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader is left running only while the status is SAVING, so a half-written file is not
		// abandoned; a pending or running read is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * These helpers read the persisted status, so they reflect the last status written by any
	 * instance of the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

}
