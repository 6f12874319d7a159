/*
 * Runs the shared checks of PlaylistManagerChecks against
 * Audioplayer_1586399368_f39a41b350_PlaylistManager. The constructor passes the class, its own
 * action prefix from getPrefix and the extra prefix spelled out in full. The remaining methods
 * forward to the matching static calls; the current playlist is reached through getLoadedPlaylist
 * and setLoadedPlaylist.
 */
package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

import android.content.Intent;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Audioplayer_1586399368_f39a41b350_PlaylistManager through the jobs of
 * {@link PlaylistManagerChecks}; its actions and extras are under com.example.
 */
@RunWith(RobolectricTestRunner.class)
public class F39a41b350PlaylistManagerTest extends PlaylistManagerChecks {
    public F39a41b350PlaylistManagerTest() {
        // The extra prefix is written out here, so it must match the extra names the manager
        // reads.
        super(Audioplayer_1586399368_f39a41b350_PlaylistManager.class, Audioplayer_1586399368_f39a41b350_PlaylistManager.getPrefix(),
                "com.example.dj_aisyah_istri_rasulullah_remixplaystore.PlaylistManager.extra.");
    }

    Intent loadIntent(String filename) {
        return Audioplayer_1586399368_f39a41b350_PlaylistManager.createLoadIntent(this.context, filename);
    }

    PlaylistStatus status() {
        return Audioplayer_1586399368_f39a41b350_PlaylistManager.getStatus(this.context);
    }

    Playlist current() {
        return Audioplayer_1586399368_f39a41b350_PlaylistManager.getLoadedPlaylist();
    }

    void setCurrent(Playlist playlist) {
        Audioplayer_1586399368_f39a41b350_PlaylistManager.setLoadedPlaylist(playlist);
    }

    /**
     * Joins the flags in the order expanding, loading-or-expanding, saving-or-expanding, for
     * example "true,true,true".
     */
    String queries() {
        return Audioplayer_1586399368_f39a41b350_PlaylistManager.isExpanding(this.context) + ","
                + Audioplayer_1586399368_f39a41b350_PlaylistManager.isLoadingOrExpanding(this.context) + ","
                + Audioplayer_1586399368_f39a41b350_PlaylistManager.isSavingOrExpanding(this.context);
    }

    /**
     * The CANCEL intent is started first and the work then runs directly on the same instance, so
     * the work item follows a cancel already received.
     */
    void cancelThen(Intent work) {
        Audioplayer_1586399368_f39a41b350_PlaylistManager service = Robolectric.buildService(Audioplayer_1586399368_f39a41b350_PlaylistManager.class).create().get();
        service.onStartCommand(intent("CANCEL", null), 0, 1);
        service.onHandleIntent(work);
    }
}
