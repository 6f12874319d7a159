package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

final class Audioplayer_Activity$18 implements Runnable {
    final AudioItem item;
    final Audioplayer_Activity activity;

    Audioplayer_Activity$18(Audioplayer_Activity Audioactivity, AudioItem item) {
        this.activity = Audioactivity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fills the same fields as the TrackInfoCallback, with empty metadata, then shows dialog
        // 2.
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoLoading();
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
