package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

final class Audioplayer_Activity$16 implements TrackLoader.LoadCallback {
    final AudioItem item;
    final Audioplayer_Activity activity;

    Audioplayer_Activity$16(Audioplayer_Activity Audioactivity, AudioItem item) {
        this.activity = Audioactivity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackResult trackInfo) {
        this.activity.onTrackLoaded(this.item, trackInfo);
    }

    @Override
    public final void onError(String str, int i) {
        // Only error codes -3 and -1 keep their message; other codes are ignored.
        if (i == -3 || i == -1) {
            this.activity.errorMessage = str;
        }
    }
}
