/*
 * Shows dialog 2 for one AudioItem without fetched details: it closes dialog 3, cancels loading,
 * takes the title and description from the item and leaves artist, album, genre and comment empty.
 */
package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

final class TrackInfoRunnable implements Runnable {

    private final AudioItem item;

    private final Audioplayer_PlaylistActivity activity;

    TrackInfoRunnable(Audioplayer_PlaylistActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.cancelTrackInfoLoading();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoGenre = "";
        activity.trackInfoComment = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }
}
