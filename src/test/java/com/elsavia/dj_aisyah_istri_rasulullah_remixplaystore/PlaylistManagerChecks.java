/*
 * Shared JUnit checks that drive a playlist manager service with intents, then assert the status
 * it stores and the last local broadcast it sends. A subclass supplies the service class, its
 * action prefix and its extra-key prefix, plus hooks to read the status, get and set the current
 * playlist, and cancel. setUp resets Host and registers a receiver that records matching
 * broadcasts in received. check clears that list, then either starts a request and runs services
 * through Host or only idles, and compares the results. Tests chain several check calls, so each
 * one depends on the current playlist the call before it left behind.
 */
package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The jobs each playlist manager does (each service is its own code, so each runs these): LOAD,
 * EXPAND, SAVE, CANCEL and the status queries, driven as callers drive them through Host.
 */
public abstract class PlaylistManagerChecks {
    /**
     * Key prefix a subclass can pass as extra; each extra key is this prefix plus a name such as
     * FILENAME, STATUS or PLAYLIST_ID.
     */
    static final String ELSAVIA_EXTRA = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.PlaylistManager.extra.";
    private final Class<?> service;
    /**
     * Actions are prefix + "action." + name and broadcasts prefix + "broadcast." + name; the
     * stored-status test also takes the preferences file name from it.
     */
    private final String prefix;
    private final String extra;
    /**
     * Broadcasts from the receiver registered in setUp, in arrival order; check empties it before
     * each request.
     */
    final List<Intent> received = new ArrayList<Intent>();
    Application context;

    PlaylistManagerChecks(Class<?> service, String prefix, String extra) {
        this.service = service;
        this.prefix = prefix;
        this.extra = extra;
    }

    /**
     * Built by the manager's own helper rather than intent(), so the tests also exercise that
     * helper.
     */
    abstract Intent loadIntent(String filename);

    abstract PlaylistStatus status();

    abstract Playlist current();

    abstract void setCurrent(Playlist playlist);

    /** isExpanding, then the loading and the saving query, comma separated. */
    abstract String queries();

    /** Cancels a fresh service, then hands it the work directly, as a cancel during the work. */
    abstract void cancelThen(Intent work);

    @Before
    public void setUp() {
        Host.reset();
        this.context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // An intent matches only if each of its categories is in the filter, so adding DEFAULT
        // lets broadcasts carrying that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only these five broadcasts are recorded; check never sees any other action.
        String[] actions = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"};
        for (String action : actions) {
            filter.addAction(this.prefix + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(this.context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * Explicit intent to this.service; a null filename leaves out the FILENAME extra, which is how
     * the unnamed LOAD case is built.
     */
    Intent intent(String action, String filename) {
        Intent intent = new Intent(this.prefix + "action." + action, null, this.context, this.service);
        return filename == null ? intent : intent.putExtra(this.extra + "FILENAME", filename);
    }

    /**
     * EXPAND request naming the four parallel array resources for paths, titles, descriptions and
     * types; the tests expect three tracks from them.
     */
    Intent expandIntent(String filename) {
        return intent("EXPAND", filename).putExtra(this.extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(this.extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(this.extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(this.extra + "TRACK_TYPES_RES_ID", R.array.playlist_types);
    }

    /** Runs the request (none: only delivers what is pending), checks the status and last broadcast. */
    Intent check(PlaylistStatus expected, String broadcast, Intent request) {
        // Cleared first so that last, and index 0 in expandThenSave, refer only to this request's
        // broadcasts.
        this.received.clear();
        if (request != null) {
            this.context.startService(request);
            Host.runServices();
        } else {
            // No request: cancelThen has already handed the work over, so only what is pending
            // gets delivered.
            Host.idle();
        }
        assertEquals(expected, status());
        // With no broadcast received, size() - 1 is -1 and this get throws instead of asserting.
        Intent last = this.received.get(this.received.size() - 1);
        assertEquals(this.prefix + "broadcast." + broadcast, last.getAction());
        return last;
    }

    @Test
    public void saveThenLoadFresh() {
        setCurrent(PlaylistTest.sample());
        check(PlaylistStatus.SAVED, "PLAYLIST_SAVED", intent("SAVE", "p.pl"));
        setCurrent(null);
        Intent loaded = check(PlaylistStatus.FRESH, "PLAYLIST_LOADED", loadIntent("p.pl"));
        // "p1" is the id that sample() sets.
        assertEquals("p1", loaded.getStringExtra(this.extra + "PLAYLIST_ID"));
        assertEquals(PlaylistTest.dump(PlaylistTest.sample()), PlaylistTest.dump(current()));
        setCurrent(null);
        // With no current playlist, SAVE ends in ERROR_SAVING.
        check(PlaylistStatus.ERROR_SAVING, "ERROR", intent("SAVE", "p.pl"));
    }

    @Test
    public void loadStaleMissingOrUnnamed() throws Exception {
        setCurrent(null);
        new Playlist.PlaylistLoader(PlaylistTest.sample()).writeFile(this.context, "old.pl");
        // Waits 20 ms so the file is older than the 5 ms MAX_AGE_MILLISECS below, which makes the
        // load STALE.
        Thread.sleep(20);
        Intent stale = intent("LOAD", "old.pl").putExtra(this.extra + "MAX_AGE_MILLISECS", 5L);
        assertEquals("STALE", check(PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED", stale).getStringExtra(this.extra + "STATUS"));
        check(PlaylistStatus.NOT_FOUND, "PLAYLIST_NOT_LOADED", loadIntent("missing.pl"));
        // LOAD with no FILENAME extra fails with ERROR_LOADING.
        check(PlaylistStatus.ERROR_LOADING, "ERROR", intent("LOAD", null));
        // None of the three failed loads sets a current playlist.
        assertNull(current());
    }

    @Test
    public void expandThenSave() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p2", "Bundled");
        builder.author = "Elsa";
        setCurrent(builder.build());
        // No filename, so the expand only fills the current playlist: id, name and author stay,
        // and three tracks come from the arrays.
        check(PlaylistStatus.EXPANDED, "PLAYLIST_EXPANDED", expandIntent(null));
        assertEquals("p2|Bundled|null|Elsa|null|null"
                + "|https://media.example.org/dj_aisyah/track_01.mp3,Track 1,Placeholder track one,audio/mpeg"
                + "|https://media.example.org/dj_aisyah/track_02.mp3,Track 2,Placeholder track two,audio/mpeg"
                + "|https://media.example.org/dj_aisyah/track_03.mp3,Track 3,Placeholder track three,audio/mpeg", PlaylistTest.dump(current()));
        // audio plays from the expanded playlist too
        assertSame(current(), AudioService.playlist);
        // With a filename and SAVE_AFTER_EXPANDING, status ends as SAVED, but PLAYLIST_EXPANDED is
        // still broadcast first.
        Intent save = expandIntent("e.pl").putExtra(this.extra + "SAVE_AFTER_EXPANDING", true);
        check(PlaylistStatus.SAVED, "PLAYLIST_SAVED", save);
        assertEquals(this.prefix + "broadcast.PLAYLIST_EXPANDED", this.received.get(0).getAction());
        // Expanding an already expanded playlist leaves three tracks, not six.
        assertEquals(3, current().tracks.size());
        assertTrue(this.context.getFileStreamPath("e.pl").exists());
        setCurrent(null);
        // Expanding with no current playlist ends in ERROR_EXPANDING.
        check(PlaylistStatus.ERROR_EXPANDING, "ERROR", expandIntent(null));
    }

    @Test
    public void cancelDuringLoadOrExpand() throws Exception {
        new Playlist.PlaylistLoader(PlaylistTest.sample()).writeFile(this.context, "c.pl");
        setCurrent(null);
        cancelThen(loadIntent("c.pl"));
        check(PlaylistStatus.CANCELLED_LOADING, "ERROR", null);
        assertNull(current());
        Playlist playlist = PlaylistTest.sample();
        setCurrent(playlist);
        cancelThen(expandIntent(null));
        assertEquals("CANCELLED_EXPANDING", check(PlaylistStatus.CANCELLED_EXPANDING, "ERROR", null).getStringExtra(this.extra + "STATUS"));
        // The cancelled expand sends exactly one broadcast, the ERROR.
        assertEquals(1, this.received.size());
        // A cancelled expand leaves the same playlist object in place.
        assertSame(playlist, current());
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        // Nothing is stored before the first write, so the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        String[] stored = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
        // Each entry is isExpanding,isLoading,isSaving for the matching stored status; for
        // example, EXPANDING answers true to all three and LOADING only to loading.
        String[] answers = {"false,true,false", "true,true,true", "false,false,true", "false,false,false"};
        for (int i = 0; i < stored.length; i++) {
            // Preferences file name is the action prefix minus its final character.
            String prefs = this.prefix.substring(0, this.prefix.length() - 1);
            // commit() writes synchronously and returns true on success, so status() reads the new
            // value.
            assertTrue(this.context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", stored[i]).commit());
            assertEquals(PlaylistStatus.valueOf(stored[i]), status());
            assertEquals(answers[i], queries());
        }
    }
}
