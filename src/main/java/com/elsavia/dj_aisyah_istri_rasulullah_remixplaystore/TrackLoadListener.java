/*
 * Load callback for one AudioItem. On success it passes the item and its result to the activity's
 * onTrackLoaded; on error it never calls onTrackLoaded and can at most store the message.
 */
package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

final class TrackLoadListener implements TrackLoader.LoadCallback {

    private final AudioItem item;

    private final Audioplayer_PlaylistActivity activity;

    TrackLoadListener(Audioplayer_PlaylistActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackResult trackResult) {
        activity.onTrackLoaded(item, trackResult);
    }

    @Override
    public final void onError(String message, int code) {
        // only these two error codes keep the message on the activity
        if (code == -3 || code == -1) {
            // Any other code leaves errorMessage unchanged.
            activity.errorMessage = message;
        }
    }
}
