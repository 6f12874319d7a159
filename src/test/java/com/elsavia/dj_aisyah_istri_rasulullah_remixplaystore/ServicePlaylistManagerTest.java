/*
 * Runs all of PlaylistManagerChecks against Audioplayer_Service_PlaylistManager, mapping each hook
 * onto that class's static helpers for load intents, status reading, the current playlist and the
 * three status queries.
 */
package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

import android.content.Intent;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Audioplayer_Service_PlaylistManager through the jobs of {@link PlaylistManagerChecks}.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicePlaylistManagerTest extends PlaylistManagerChecks {
    public ServicePlaylistManagerTest() {
        // Uses the service's own action prefix together with the shared ELSAVIA_EXTRA key prefix.
        super(Audioplayer_Service_PlaylistManager.class, Audioplayer_Service_PlaylistManager.getActionPrefix(), ELSAVIA_EXTRA);
    }

    Intent loadIntent(String filename) {
        return Audioplayer_Service_PlaylistManager.createLoadIntent(this.context, filename);
    }

    PlaylistStatus status() {
        return Audioplayer_Service_PlaylistManager.readStatus(this.context);
    }

    Playlist current() {
        return Audioplayer_Service_PlaylistManager.getCurrentPlaylist();
    }

    void setCurrent(Playlist playlist) {
        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(playlist);
    }

    String queries() {
        // The order expanding, loading, saving must match the expected strings in
        // statusQueriesReadTheStoredStatus.
        return Audioplayer_Service_PlaylistManager.isExpanding(this.context) + "," + Audioplayer_Service_PlaylistManager.isLoading(this.context)
                + "," + Audioplayer_Service_PlaylistManager.isSaving(this.context);
    }

    /**
     * CANCEL reaches a freshly created instance through onStartCommand, and the work then runs
     * through onHandleIntent on that same instance, so the cancel is already received when the
     * work begins.
     */
    void cancelThen(Intent work) {
        Audioplayer_Service_PlaylistManager service = Robolectric.buildService(Audioplayer_Service_PlaylistManager.class).create().get();
        service.onStartCommand(intent("CANCEL", null), 0, 1);
        service.onHandleIntent(work);
    }
}
