/*
 * Callback for one AudioItem: it closes dialog 3, stops the pending track-info load, fills the
 * activity's track-info fields and opens dialog 2. Title and description always come from the
 * item; artist, album and genre come from the details, or are empty when the details are null.
 */
package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

final class TrackInfoLoadListener implements TrackInfoCallback {

    private final AudioItem item;

    private final Audioplayer_PlaylistActivity activity;

    TrackInfoLoadListener(Audioplayer_PlaylistActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackDetails) {
        activity.removeDialog(3);
        activity.cancelTrackInfoLoading();
        activity.trackInfoTitle = item.title;
        if (trackDetails != null) {
            activity.trackInfoArtist = trackDetails.artist;
            activity.trackInfoAlbum = trackDetails.album;
            activity.trackInfoGenre = trackDetails.genre;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoGenre = "";
        }
        activity.trackInfoComment = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.trackInfoShown = true;
        // Here the dialog is prepared after the fields are set, whereas TrackInfoRunnable prepares
        // it first.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
