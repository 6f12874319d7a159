/*
 * Tests Playlist's builder and loader directly, with no service running. sample() and dump() are
 * also used by PlaylistManagerChecks. sample() builds a playlist with null fields both on the
 * playlist and on a track. dump() joins id|name|source|author|description|coverImage, then adds
 * one path,title,description,type group per track, so nulls print as "null" and two playlists can
 * be compared as strings.
 */
package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

/**
 * The Playlist rules the three managers share: the builder, the loader's file round trip (null
 * fields included) and a cancelled read.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A playlist with null fields, on the playlist and on a track. */
    static Playlist sample() {
        // Set field by field so source and description stay null, and the second track has a null
        // title and type.
        Playlist p = new Playlist();
        p.id = "p1";
        p.name = "Mix";
        p.author = "Elsa";
        p.coverImage = "cover.png";
        p.tracks.add(new AudioItem("a.mp3", "A", null, "audio/mpeg"));
        p.tracks.add(new AudioItem("b.mp3", null, "B", null));
        return p;
    }

    static String dump(Playlist p) {
        // For example, a new Playlist() with no tracks dumps as six nulls and no track groups.
        StringBuilder s = new StringBuilder(p.id + "|" + p.name + "|" + p.source + "|" + p.author + "|" + p.description + "|" + p.coverImage);
        for (AudioItem t : p.tracks) {
            s.append("|" + t.path + "," + t.title + "," + t.description + "," + t.type);
        }
        return s.toString();
    }

    @Test
    public void builderAddsTracksAndMetadataUnlessCancelled() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        // A new builder is pending; once build() has run, it is neither pending, running nor
        // cancelled.
        assertTrue(builder.isPending());
        builder.source = "src";
        builder.coverImage = "img";
        // addTracks takes parallel arrays, one track per index: f1,t1,d1,y1, then f2,t2,d2,y2.
        Playlist p = builder.addTracks(new String[] {"f1", "f2"}, new String[] {"t1", "t2"}, new String[] {"d1", "d2"}, new String[] {"y1", "y2"}).build();
        assertEquals("id|name|src|null|null|img|f1,t1,d1,y1|f2,t2,d2,y2", dump(p));
        assertFalse(builder.isPending() || builder.isRunning() || builder.isCancelled());
        // Building without addTracks gives an empty track list rather than null.
        assertEquals(0, new Playlist.PlaylistBuilder("id", "name").build().tracks.size());

        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("id", "name");
        cancelled.cancel();
        assertTrue(cancelled.isCancelled() && !cancelled.isPending());
        // After cancel(), addTracks still chains, but build() returns null.
        assertNull(cancelled.addTracks(new String[] {"f"}, new String[] {"t"}, new String[] {"d"}, new String[] {"y"}).build());
    }

    @Test
    public void loaderRoundTripKeepsNullFields() throws Exception {
        long before = System.currentTimeMillis();
        // A loader given a playlist is the writer; one made without a playlist reads.
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(sample());
        writer.writeFile(context, "r.pl");
        assertEquals(Playlist.PlaylistLoader.LoaderState.DONE, writer.state);
        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.readFile(context, "r.pl");
        // readFile alone leaves the loader running; only getPlaylist brings it to DONE.
        assertTrue(reader.isRunning());
        assertTrue(reader.timestamp >= before && reader.timestamp <= System.currentTimeMillis());
        assertEquals(dump(sample()), dump(reader.getPlaylist(context)));
        assertEquals(Playlist.PlaylistLoader.LoaderState.DONE, reader.state);

        // An empty Playlist survives the round trip with all six fields null and no tracks.
        new Playlist.PlaylistLoader(new Playlist()).writeFile(context, "empty.pl");
        reader = new Playlist.PlaylistLoader();
        reader.readFile(context, "empty.pl");
        assertEquals("null|null|null|null|null|null", dump(reader.getPlaylist(context)));
    }

    @Test
    public void cancelledReadStopsAndMissingFileFails() throws Exception {
        new Playlist.PlaylistLoader(sample()).writeFile(context, "c.pl");
        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        assertTrue(reader.isPending());
        reader.readFile(context, "c.pl");
        // Forcing CANCELLED between readFile and getPlaylist makes getPlaylist return null, and
        // the loader stays cancelled.
        reader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        assertNull(reader.getPlaylist(context));
        assertTrue(reader.isCancelled());

        reader = new Playlist.PlaylistLoader();
        try {
            // A missing file throws FileNotFoundException, and the loader is already marked failed
            // when it is caught.
            reader.readFile(context, "missing.pl");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(reader.isFailed());
        }
    }
}
