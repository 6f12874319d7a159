/*
 * Drives the playlist and player screens end to end through Host. Host.launch builds an activity
 * with AudioCacheService bound and runs the services it starts. ShadowMediaMetadataRetriever
 * supplies tags or an exception for each path. The latest dialog, toast and activity fields are
 * read back to check the info dialog, the error path, cancelling the progress dialog, saving and
 * reloading the bundled playlist, and a download through the bound cache.
 */
package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    @Before
    public void setUp() {
        // Clears service instances kept from an earlier test, since Host holds them statically.
        Host.reset();
    }

    private static RecyclerView list(Audioplayer_PlaylistActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.playlist);
    }

    /** Launches the activity, puts one track with the given path in its list and long taps it. */
    private static <T extends Audioplayer_PlaylistActivity> T longTap(Class<T> activityClass, String path) {
        // Host.launch is used so the activity has its bound cache and its started services have
        // run.
        T activity = Host.launch(activityClass);
        activity.showPlaylist(new Playlist.PlaylistBuilder("test", "Test").addTracks(new String[] {path},
                new String[] {"Song"}, new String[] {"About the song"}, new String[] {"audio/mpeg"}).build());
        // Lays out the RecyclerView so that child 0 exists before the long click.
        shadowOf(Looper.getMainLooper()).idle();
        list(activity).getChildAt(0).performLongClick();
        // Lets the info-loading work finish and post its result to the dialog.
        Host.idle();
        return activity;
    }

    private static String file(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // Fails if the file is already there, so no earlier file can stand in for this test's
        // file.
        assertTrue(file.createNewFile());
        return file.getAbsolutePath();
    }

    /** The six texts of the info dialog, one line each. */
    private static String shownInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        int[] ids = {R.id.track_info_title, R.id.track_info_artist, R.id.track_info_album, R.id.track_info_detail,
                R.id.track_info_comment, R.id.track_info_about};
        StringBuilder texts = new StringBuilder();
        for (int id : ids) {
            // An empty view gives an empty line, so a missing field shows up as a blank line in
            // the expected text.
            texts.append(((TextView) dialog.findViewById(id)).getText()).append('\n');
        }
        return texts.toString();
    }

    @Test
    public void firstRunExpandsAndSavesTheBundledPlaylistAndTheNextRunLoadsIt() {
        // With no saved file, the first launch expands the bundled three-track playlist and saves
        // it, ending at SAVED.
        Audioplayer_PlaylistActivity first = Host.launch(Audioplayer_PlaylistActivity.class);
        assertEquals(3, list(first).getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_Service_PlaylistManager.readStatus(first));
        assertTrue(first.getFileStreamPath(Audioplayer_PlaylistActivity.PLAYLIST_FILENAME).exists());

        // Clearing the current playlist in memory makes the second launch read the saved file,
        // which gives FRESH.
        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_PlaylistActivity second = Host.launch(Audioplayer_PlaylistActivity.class);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_Service_PlaylistManager.readStatus(second));
        assertEquals(3, list(second).getAdapter().getItemCount());
        assertEquals("Track 1", ((TextView) list(second).getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void tagsFillTheInfoDialogOfBothScreens() throws IOException {
        String path = file("tagged.mp3");
        // Tags are keyed by path, so only this file reports them.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Remix");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        longTap(Audioplayer_PlaylistActivity.class, path);
        // The playlist screen shows the genre fourth and the track's description last; the comment
        // line is empty.
        assertEquals("Song\nArtist\nAlbum\nRemix\n\nAbout the song\n", shownInfo());
        Audioplayer_Activity player = longTap(Audioplayer_Activity.class, path);
        // The player screen shows the year fourth and the file path last for the same track.
        assertEquals("Song\nArtist\nAlbum\n2020\n\n" + path + "\n", shownInfo());
        assertTrue(player.infoReady);
    }

    @Test
    public void aTrackWithoutTagsShowsOnlyItsOwnFields() throws IOException {
        String path = file("untagged.mp3");
        longTap(Audioplayer_PlaylistActivity.class, path);
        // With no tags, only the track's own title and its description or path are filled in.
        assertEquals("Song\n\n\n\n\nAbout the song\n", shownInfo());
        longTap(Audioplayer_Activity.class, path);
        assertEquals("Song\n\n\n\n\n" + path + "\n", shownInfo());
    }

    @Test
    public void anUnreadableOrMissingTrackShowsTheToastAndKeepsTheError() throws IOException {
        String path = file("broken.mp3");
        // Makes reading this path throw; the second track in the loop is a path with no file at
        // all.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("bad header"));
        String toast = RuntimeEnvironment.getApplication().getString(R.string.unable_to_get_track_info);
        Class<?>[] screens = {Audioplayer_PlaylistActivity.class, Audioplayer_Activity.class};
        for (Class<?> screen : screens) {
            for (String track : new String[] {path, path + ".missing"}) {
                ShadowToast.reset();
                // Both screens are Audioplayer_PlaylistActivity types, so one loop covers both.
                Audioplayer_PlaylistActivity activity = longTap(screen.asSubclass(Audioplayer_PlaylistActivity.class), track);
                assertEquals(toast, ShadowToast.getTextOfLatestToast());
                // No dialog with id 3 is left on the activity after the failure.
                assertNull(shadowOf(activity).getDialogById(3));
                // The message is passed as the assertion text, so a failure shows what
                // errorMessage actually held.
                assertTrue(activity.errorMessage, activity.errorMessage.contains(track));
            }
        }
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLoadingWithoutAnError() throws IOException {
        String path = file("slow.mp3");
        Audioplayer_PlaylistActivity activity = Host.launch(Audioplayer_PlaylistActivity.class);
        // holds the AsyncTask queue, so that the loading is still pending when dialog 3 is cancelled
        final CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag set for the executor's thread.
                    Thread.currentThread().interrupt();
                }
            }
        });
        // Opens dialog 3 while the held queue keeps the loading from starting.
        activity.showTrackInfo(new AudioItem(path, "Song", "About the song", "audio/mpeg"));
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Releases the queue only after the cancel, so the loading runs after it.
        hold.countDown();
        Host.idle();
        // A cancel must leave neither an error nor a title behind.
        assertNull(activity.errorMessage);
        assertEquals(null, activity.trackInfoTitle);
    }

    @Test
    public void aTapDownloadsTheTrackThroughTheBoundCache() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The 15 ASCII bytes that the length check below expects.
                byte[] body = "ID3 audio bytes".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
            Audioplayer_PlaylistActivity activity = Host.launch(Audioplayer_PlaylistActivity.class);
            activity.showPlaylist(new Playlist.PlaylistBuilder("test", "Test").addTracks(new String[] {uri},
                    new String[] {"Song"}, new String[] {"About"}, new String[] {"audio/mpeg"}).build());
            shadowOf(Looper.getMainLooper()).idle();
            // A tap asks the bound cache to download; runServices delivers started service intents
            // until none remain.
            list(activity).getChildAt(0).performClick();
            Host.runServices();
            assertTrue(activity.cacheService.isDownloaded(uri));
            // The cached file holds the full 15-byte body.
            assertEquals(15, new File(activity.cacheService.getFilePath(uri)).length());
        } finally {
            // Stops the server even when an assert fails.
            server.stop(0);
        }
    }
}
