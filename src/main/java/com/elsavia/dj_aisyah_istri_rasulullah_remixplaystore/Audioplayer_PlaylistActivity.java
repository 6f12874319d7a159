/*
 * Drives the track list and the info dialogs from broadcasts and service callbacks. On start it
 * asks the playlist manager to load the saved playlist; the receiver either builds the bundled one
 * or refills the list from the manager's current playlist. It both starts and binds
 * AudioCacheService, and selects the cache once connected, so taps can queue downloads. Long taps
 * run a single tag read at a time through trackLoader, whose results fill fields that
 * updateTrackInfoViews writes into one shared dialog view. Subclasses change the read and the
 * fields through createTrackLoader, onTrackLoaded and updateTrackInfoViews.
 */
package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the tracks of the current playlist of
 * {@link Audioplayer_Service_PlaylistManager} in a grid. On the first run the bundled playlist is
 * expanded from the string arrays and saved; later runs load it from its file. A tap on a track
 * downloads it into the cache of the bound {@link AudioCacheService}; a long tap shows its info
 * (dialog 3 while the tags are read, then dialog 2).
 */
public class Audioplayer_PlaylistActivity extends Activity {
    /**
     * Name of the playlist file; the same name is used both for loading at start and for saving
     * after expansion.
     */
    static final String PLAYLIST_FILENAME = "playlist";
    static final String PLAYLIST_ID = "bundled";
    /**
     * The cache name the bound service is told to select.
     */
    static final String CACHE_FILENAME = "audio_cache";

    /**
     * Set by Audioplayer_Activity's load listener for some error codes.
     */
    String errorMessage;
    /**
     * Texts of dialog 2 in this class: the genre goes to the detail row and the description to the
     * about row.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoDescription;
    boolean trackInfoShown;

    /**
     * Null until the service connects and again after it disconnects; every use checks for null
     * first.
     */
    AudioCacheService cacheService;
    /**
     * At most one tag read runs at a time; cancelTrackInfoLoading cancels it and drops the
     * reference.
     */
    private TrackLoader trackLoader;
    /**
     * Inflated lazily once, then reused by dialog 2 across every showing.
     */
    private View trackInfoView;
    /**
     * Backs the adapter and is replaced wholesale by showPlaylist.
     */
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private final TrackAdapter adapter = new TrackAdapter();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other registered action (LOADED or EXPANDED) means the manager now holds a
            // playlist to show.
            if (Audioplayer_Service_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandBundledPlaylist();
            } else {
                showPlaylist(Audioplayer_Service_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Assumes the service's onBind returns a LocalBinder. Selecting the cache right away
            // routes later downloads into audio_cache.
            Audioplayer_PlaylistActivity.this.cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            Audioplayer_PlaylistActivity.this.cacheService.selectCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audioplayer_PlaylistActivity.this.cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist);
        RecyclerView list = (RecyclerView) findViewById(R.id.playlist);
        // A grid with one column.
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(this.adapter);

        // The filter adds CATEGORY_DEFAULT so that broadcasts carrying that category match it.
        IntentFilter filter = new IntentFilter(Audioplayer_Service_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_Service_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_Service_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is requested, because a local broadcast is
        // not kept for receivers that register later.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);
        startService(Audioplayer_Service_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));

        // Starting the service as well as binding it keeps it alive after the activity unbinds.
        startService(new Intent("com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Stops a pending tag read before the receiver and the binding are torn down.
        cancelTrackInfoLoading();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
        unbindService(this.cacheConnection);
        super.onDestroy();
    }

    /**
     * Makes a new playlist with no tracks current, and asks for it to be expanded from the bundled
     * string arrays and saved.
     */
    private void expandBundledPlaylist() {
        // An empty playlist with PLAYLIST_ID and the app name is made current before the expand
        // request is sent.
        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(PLAYLIST_ID, getString(R.string.app_name)).build());
        Intent intent = new Intent(Audioplayer_Service_PlaylistManager.ACTION_EXPAND, null, this, Audioplayer_Service_PlaylistManager.class);
        // Resource ids of the bundled string arrays for paths, titles, descriptions and types.
        intent.putExtra(Audioplayer_Service_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audioplayer_Service_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audioplayer_Service_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_Service_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_types);
        intent.putExtra(Audioplayer_Service_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        // Saving to PLAYLIST_FILENAME after expansion lets later runs load the playlist instead of
        // reaching NOT_LOADED again.
        intent.putExtra(Audioplayer_Service_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    void showPlaylist(Playlist playlist) {
        this.tracks.clear();
        // A null playlist empties the list and keeps the old title.
        if (playlist != null) {
            this.tracks.addAll(playlist.tracks);
            setTitle(playlist.name);
        }
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Opens dialog 3 and reads the tags of the track: from its file in the cache when it has been
     * downloaded, else from its own path.
     */
    void showTrackInfo(AudioItem item) {
        // Any earlier read is cancelled first, so an older result cannot show up for a new track.
        cancelTrackInfoLoading();
        showDialog(3);
        String path = item.path;
        // The track's path is the cache key. For example, a downloaded track is read from
        // getFilePath's file under the cache directory, while an undownloaded track, or any track
        // before the service connects, is read from item.path.
        if (this.cacheService != null && this.cacheService.isDownloaded(item.path)) {
            path = this.cacheService.getFilePath(item.path);
        }
        this.trackLoader = createTrackLoader(item);
        this.trackLoader.execute(path);
    }

    /**
     * Hook overridden by Audioplayer_Activity to receive results through its own listener.
     */
    TrackLoader createTrackLoader(AudioItem item) {
        return new TrackLoader(new TrackLoadListener(this, item), new TrackInfoErrorRunnable(this));
    }

    /**
     * Hook that picks the fill path by whether the read produced tag details.
     */
    void onTrackLoaded(AudioItem item, TrackResult trackResult) {
        if (trackResult.details != null) {
            new TrackInfoLoadListener(this, item).onTrackInfo(trackResult.details);
        } else {
            new TrackInfoRunnable(this, item).run();
        }
    }

    void cancelTrackInfoLoading() {
        // Does nothing when no read is pending.
        if (this.trackLoader != null) {
            this.trackLoader.cancel(true);
            this.trackLoader = null;
        }
    }

    /**
     * Makes the view of dialog 2 if there is none yet, and fills it with the current fields.
     */
    void prepareTrackInfoDialog() {
        if (this.trackInfoView == null) {
            // Inflated without a parent, because the AlertDialog takes the view through setView.
            this.trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
        }
        updateTrackInfoViews();
    }

    /**
     * Writes the track info fields into the view of dialog 2, once it has been prepared.
     */
    void updateTrackInfoViews() {
        // Hook; the subclass passes its own six fields in the same row order.
        setTrackInfoTexts(this.trackInfoTitle, this.trackInfoArtist, this.trackInfoAlbum, this.trackInfoGenre,
                this.trackInfoComment, this.trackInfoDescription);
    }

    final void setTrackInfoTexts(String title, String artist, String album, String detail, String comment, String about) {
        // Until prepareTrackInfoDialog has inflated the view, this is a no-op.
        if (this.trackInfoView != null) {
            ((TextView) this.trackInfoView.findViewById(R.id.track_info_title)).setText(title);
            ((TextView) this.trackInfoView.findViewById(R.id.track_info_artist)).setText(artist);
            ((TextView) this.trackInfoView.findViewById(R.id.track_info_album)).setText(album);
            ((TextView) this.trackInfoView.findViewById(R.id.track_info_detail)).setText(detail);
            ((TextView) this.trackInfoView.findViewById(R.id.track_info_comment)).setText(comment);
            ((TextView) this.trackInfoView.findViewById(R.id.track_info_about)).setText(about);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            // Cancelling the progress dialog, for example with Back, also stops the tag read.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    cancelTrackInfoLoading();
                }
            });
            return dialog;
        }
        if (id == 2) {
            // onCreateDialog runs only the first time dialog 2 is shown, so later texts reach it
            // only through the shared trackInfoView.
            prepareTrackInfoDialog();
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        // Any other id falls back to the default, which creates no dialog.
        return super.onCreateDialog(id);
    }

    /**
     * Shows each track's title and description; a tap downloads the track, a long tap shows its
     * info.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Uses the platform two-line row: the title in text1 and the description in text2.
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
            ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(item.description);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps are ignored until the cache service is connected.
                    if (cacheService != null) {
                        // The track's path serves as the download key.
                        cacheService.download(item.path);
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showTrackInfo(item);
                    // Returning true consumes the long tap, so no click fires after it.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
