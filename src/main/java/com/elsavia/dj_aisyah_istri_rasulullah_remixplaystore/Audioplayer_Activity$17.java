package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

final class Audioplayer_Activity$17 implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_Activity activity;

    Audioplayer_Activity$17(Audioplayer_Activity Audioactivity, AudioItem item) {
        this.activity = Audioactivity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails details) {
        // Closes dialog 3 before the info dialog 2 opens.
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoLoading();
        this.activity.infoTitle = this.item.title;
        // With no details, the artist, album and year are set to empty strings, so the dialog
        // never shows values left from an earlier track.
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
        this.activity.infoPath = this.item.path;
        this.activity.updateTrackInfoViews();
        // Set only after every info field is filled, just before showDialog(2).
        this.activity.infoReady = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
