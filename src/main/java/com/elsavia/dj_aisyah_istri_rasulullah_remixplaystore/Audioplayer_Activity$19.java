package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

import android.widget.Toast;

final class Audioplayer_Activity$19 implements Runnable {
    final Audioplayer_Activity activity;

    Audioplayer_Activity$19(Audioplayer_Activity Audioactivity) {
        this.activity = Audioactivity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
