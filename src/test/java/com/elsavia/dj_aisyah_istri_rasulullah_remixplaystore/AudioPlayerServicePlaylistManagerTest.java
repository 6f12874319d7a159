/*
 * Runs the shared checks of PlaylistManagerChecks against AudioPlayerService_PlaylistManager. The
 * constructor hands over the service class, its action prefix and ELSAVIA_EXTRA as the extra
 * prefix. Each package-private method forwards one query or setter to the matching static call,
 * using the test's context where the call takes one.
 */
package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

import android.content.Intent;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * AudioPlayerService_PlaylistManager through the jobs of {@link PlaylistManagerChecks}; its
 * extras are the same strings as Audioplayer_Service_PlaylistManager's.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerServicePlaylistManagerTest extends PlaylistManagerChecks {
    public AudioPlayerServicePlaylistManagerTest() {
        super(AudioPlayerService_PlaylistManager.class, AudioPlayerService_PlaylistManager.getActionPrefix(), ELSAVIA_EXTRA);
    }

    Intent loadIntent(String filename) {
        return AudioPlayerService_PlaylistManager.createLoadIntent(this.context, filename);
    }

    PlaylistStatus status() {
        return AudioPlayerService_PlaylistManager.getStatus(this.context);
    }

    Playlist current() {
        return AudioPlayerService_PlaylistManager.getCurrentPlaylist();
    }

    void setCurrent(Playlist playlist) {
        AudioPlayerService_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Joins the three flags as "expanding,loadingOrExpanding,savingOrExpanding", for example
     * "false,true,false", so one string comparison checks all three at once.
     */
    String queries() {
        return AudioPlayerService_PlaylistManager.isExpanding(this.context) + "," + AudioPlayerService_PlaylistManager.isLoadingOrExpanding(this.context)
                + "," + AudioPlayerService_PlaylistManager.isSavingOrExpanding(this.context);
    }

    /**
     * The CANCEL intent goes through onStartCommand first, and the work is then handed straight to
     * onHandleIntent on the same instance, so the checks see how that earlier cancel affects the
     * work.
     */
    void cancelThen(Intent work) {
        AudioPlayerService_PlaylistManager service = Robolectric.buildService(AudioPlayerService_PlaylistManager.class).create().get();
        service.onStartCommand(intent("CANCEL", null), 0, 1);
        service.onHandleIntent(work);
    }
}
