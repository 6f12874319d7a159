/*
 * A Runnable bound to one activity that shows the unable_to_get_track_info string; unlike the
 * other track-info classes, it changes none of the activity's track-info fields.
 */
package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast in its place.
 */
final class TrackInfoErrorRunnable implements Runnable {

    private final Audioplayer_PlaylistActivity activity;

    TrackInfoErrorRunnable(Audioplayer_PlaylistActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
