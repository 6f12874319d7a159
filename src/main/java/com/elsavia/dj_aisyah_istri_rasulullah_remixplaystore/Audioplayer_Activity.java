/*
 * Subclass of the playlist screen that swaps in its own tag-reading callbacks and its own six info
 * fields. The base showTrackInfo calls the overridden createTrackLoader, so results reach
 * InfoLoadListener, which calls the overridden onTrackLoaded. That method fills the info fields
 * through InfoCallback or BlankInfoRunnable and then shows dialog 2, while a failed read goes to
 * InfoErrorRunnable. Because updateTrackInfoViews is also overridden, the base
 * prepareTrackInfoDialog writes these fields, not the base trackInfo fields, into the shared view.
 */
package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

import android.widget.Toast;

/**
 * The second player screen: the same playlist as {@link Audioplayer_PlaylistActivity}, whose track
 * info dialog shows the year and the file path of a track instead of its genre and description.
 */
public class Audioplayer_Activity extends Audioplayer_PlaylistActivity {
    /**
     * Texts for dialog 2, set by the two fill paths; infoYear lands in the detail row and infoPath
     * in the about row.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    /**
     * Set to true only after both fill paths have written every field.
     */
    boolean infoReady;

    @Override
    TrackLoader createTrackLoader(AudioItem item) {
        return new TrackLoader(new InfoLoadListener(this, item), new InfoErrorRunnable(this));
    }

    @Override
    void onTrackLoaded(AudioItem item, TrackResult trackResult) {
        // With tags, artist, album and year are copied; without them, every metadata field is
        // blanked.
        if (trackResult.details != null) {
            new InfoCallback(this, item).onTrackInfo(trackResult.details);
        } else {
            new BlankInfoRunnable(this, item).run();
        }
    }

    @Override
    void updateTrackInfoViews() {
        setTrackInfoTexts(this.infoTitle, this.infoArtist, this.infoAlbum, this.infoYear, this.infoComment, this.infoPath);
    }

    static final class InfoLoadListener implements TrackLoader.LoadCallback {
        final AudioItem item;
        final Audioplayer_Activity activity;

        InfoLoadListener(Audioplayer_Activity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onLoaded(TrackResult trackResult) {
            // Virtual dispatch sends this to the subclass's onTrackLoaded, not the base one.
            this.activity.onTrackLoaded(this.item, trackResult);
        }

        @Override
        public final void onError(String message, int code) {
            // Only codes -3 and -1 keep their message in errorMessage; any other code is dropped,
            // and this method shows nothing.
            if (code == -3 || code == -1) {
                this.activity.errorMessage = message;
            }
        }
    }

    static final class InfoCallback implements TrackInfoCallback {
        final AudioItem item;
        final Audioplayer_Activity activity;

        InfoCallback(Audioplayer_Activity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackDetails details) {
            // Removing dialog 3 discards the progress dialog so it is rebuilt on the next
            // showDialog(3); the finished loader is then cleared.
            this.activity.removeDialog(3);
            this.activity.cancelTrackInfoLoading();
            // The title comes from the playlist entry, not from the tags.
            this.activity.infoTitle = this.item.title;
            if (details != null) {
                this.activity.infoArtist = details.artist;
                this.activity.infoAlbum = details.album;
                this.activity.infoYear = details.year;
            } else {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoYear = "";
            }
            this.activity.infoComment = "";
            // The playlist path, even when the tags were read from the downloaded file in the
            // cache.
            this.activity.infoPath = this.item.path;
            // If the view has not been inflated yet, this write does nothing;
            // prepareTrackInfoDialog then inflates it and writes the same fields again.
            this.activity.updateTrackInfoViews();
            this.activity.infoReady = true;
            this.activity.prepareTrackInfoDialog();
            // onCreateDialog builds dialog 2 only the first time; later shows reuse it with the
            // texts just written.
            this.activity.showDialog(2);
        }
    }

    static final class BlankInfoRunnable implements Runnable {
        final AudioItem item;
        final Audioplayer_Activity activity;

        BlankInfoRunnable(Audioplayer_Activity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Fills the same fields as InfoCallback, with empty metadata, then shows dialog
            // 2.
            this.activity.removeDialog(3);
            this.activity.cancelTrackInfoLoading();
            // This runs before the fields are set, so the view first receives the previous track's
            // texts, which updateTrackInfoViews below then overwrites.
            this.activity.prepareTrackInfoDialog();
            this.activity.infoTitle = this.item.title;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
            this.activity.infoComment = "";
            this.activity.infoPath = this.item.path;
            this.activity.updateTrackInfoViews();
            this.activity.infoReady = true;
            this.activity.showDialog(2);
        }
    }

    static final class InfoErrorRunnable implements Runnable {
        final Audioplayer_Activity activity;

        InfoErrorRunnable(Audioplayer_Activity activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Closes the progress dialog; the info fields and dialog 2 stay as they were.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
