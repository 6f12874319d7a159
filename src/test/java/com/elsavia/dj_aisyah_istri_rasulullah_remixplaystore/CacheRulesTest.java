/*
 * Tests AudioCacheMap and FileDownloader under Robolectric, each test with its own map or
 * downloader. Host.reset clears service instances kept from earlier tests. Host.idle drains the
 * worker loopers, AsyncTasks and the main looper, so deletes and broadcasts have landed before the
 * asserts run. The cancel test runs a local HttpServer whose handler pauses mid-body on a latch,
 * so a cancel can arrive while one download is still running. Delete callbacks and broadcast
 * outcomes are collected as strings in results and compared with one expected list.
 */
package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The rules the cache jobs rest on: least recently used first out, unique file names, the map's
 * text form, and which download requests a cancel stops or skips.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {
    /**
     * Prefix for the action and extra names, as in P + "extra.FROM_URI".
     */
    private static final String P = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.";

    private final List<String> results = new ArrayList<String>();
    /**
     * Last PROGRESS_BYTES value the receiver saw, or -1 if that extra was absent.
     */
    private long progress;

    @Before
    public void setUp() {
        // Host keeps live services in a static map, so without this a service from an earlier test
        // would receive this test's intents.
        Host.reset();
    }

    @Test
    public void dropsTheLeastRecentlyUsedAndDeletesOnlyDownloadedFiles() throws IOException {
        // Capacity 3; the listener records each uri together with whether its file was deleted.
        AudioCacheMap map = new AudioCacheMap(3, new AudioCacheMap.DeleteListener() {
            @Override
            public void onDeleteResult(String uri, String path, boolean deleted) {
                CacheRulesTest.this.results.add(uri + " " + deleted);
            }
        });
        // The folder must exist before createNewFile can make the three files.
        new File(map.getDirectory()).mkdirs();
        String[] names = {"a", "b", "c"};
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            map.setFileName(names[i], names[i] + ".mp3");
            files[i] = new File(map.getFilePath(names[i]));
            files[i].createNewFile();
        }
        // use order now a, b, c; then a, c, b; then c, b, a
        map.setDownloaded("b", true);
        map.isDownloaded("a");
        // A fourth key in a full map of three evicts the least recently used of c, b, a, which is
        // c.
        map.setState("d", CacheItem.CacheState.QUEUED);
        // e then evicts b, the oldest of b, a, d, which leaves a, d and e.
        map.setState("e", CacheItem.CacheState.QUEUED);
        // Lets any deletion work queued on worker threads or the main looper finish before files
        // and callbacks are checked.
        Host.idle();
        assertTrue(map.contains("a") && map.contains("d") && map.contains("e"));
        assertFalse(map.contains("b") || map.contains("c"));
        // b was marked downloaded, so its file is deleted; c was evicted too, but its file stays
        // and the listener reports only b.
        assertFalse(files[1].exists());
        assertTrue(files[2].exists());
        assertEquals("[b true]", this.results.toString());
    }

    @Test
    public void makesFileNamesUniqueInTheFolderAndMap() throws IOException {
        // Capacity 8 with no delete listener.
        AudioCacheMap map = new AudioCacheMap(8, null);
        File folder = new File(map.getDirectory());
        folder.mkdirs();
        // The name is the last path segment, with the query and fragment dropped.
        assertEquals("song.mp3", map.createFileName("http://127.0.0.1/x/song.mp3?id=1#t"));
        new File(folder, "song.mp3").createNewFile();
        // song.mp3 now exists in the folder, so -1 goes in before the extension.
        assertEquals("song-1.mp3", map.createFileName("http://127.0.0.1/y/song.mp3"));
        map.setFileName("http://127.0.0.1/y/song.mp3", "song-1.mp3");
        // song-1.mp3 is already held in the map for y, so z gets -2 even though only song.mp3 is
        // on disk.
        assertEquals("song-2.mp3", map.createFileName("http://127.0.0.1/z/song.mp3"));
        // A uri that already has a name gets that name back, not a new one.
        assertEquals("song-1.mp3", map.createFileName("http://127.0.0.1/y/song.mp3"));
        new File(folder, "track.tmp").createNewFile();
        // track.tmp on disk makes the extensionless name track count as taken, which gives
        // track-1.
        assertEquals("track-1", map.createFileName("http://127.0.0.1/track"));
        // An empty last segment falls back to audio.
        assertEquals("audio", map.createFileName("http://127.0.0.1/"));
    }

    @Test
    public void readsBackTheTextItWrites() throws IOException {
        AudioCacheMap map = new AudioCacheMap(8, null);
        // A name with a space and a uri with a query are kept as they are, since the fields are
        // tab-separated.
        map.setFileName("http://127.0.0.1/a b.mp3?x=1", "a b.mp3");
        map.setDownloaded("http://127.0.0.1/a b.mp3?x=1", true);
        // Has no file name, so its line starts with an empty field.
        map.setBytesAndState("http://127.0.0.1/c.ogg", 1234, CacheItem.CacheState.ERROR);
        // Touching a moves it to the most recently used end; write lists the least recently used
        // first, so c comes before a.
        map.getItem("http://127.0.0.1/a b.mp3?x=1");
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        map.write(text);
        // Each line holds file name, state, bytes, downloaded flag and uri, separated by tabs;
        // setDownloaded alone left a READY with 0 bytes.
        assertEquals("\tERROR\t1234\tfalse\thttp://127.0.0.1/c.ogg\na b.mp3\tREADY\t0\ttrue\thttp://127.0.0.1/a b.mp3?x=1\n", text.toString("UTF-8"));
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        // Reading the written text and writing it again must give the same bytes, so the order and
        // every field survive a round trip.
        AudioCacheMap.read(new ByteArrayInputStream(text.toByteArray())).write(again);
        assertEquals(text.toString("UTF-8"), again.toString("UTF-8"));
    }

    @Test
    public void cancelStopsTheRunningAndSkipsTheQueuedOlderRequests() throws Exception {
        // started opens once the first 100 bytes are flushed; resume holds back the rest, which
        // keeps the first download running while the cancel is sent.
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch resume = new CountDownLatch(1);
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
                // A length of 0 sends a chunked body of unknown length.
                exchange.sendResponseHeaders(200, 0);
                OutputStream body = exchange.getResponseBody();
                body.write(new byte[100]);
                body.flush();
                started.countDown();
                try {
                    // Bounded wait, so a stuck test still ends.
                    resume.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                body.write(new byte[100]);
                exchange.close();
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String result : new String[] {"PROGRESS", "DOWNLOADING", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + result);
        }
        Context context = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Progress is kept apart from results, so the expected list does not depend on how
                // many chunks arrive.
                if (intent.getAction().endsWith("PROGRESS")) {
                    CacheRulesTest.this.progress = intent.getLongExtra(P + "extra.PROGRESS_BYTES", -1);
                    return;
                }
                String path = intent.getStringExtra(P + "extra.TO_PATH");
                // Records the last segment of the action and of the target path, for example
                // "CANCELLED queued".
                CacheRulesTest.this.results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " " + path.substring(path.lastIndexOf('/') + 1));
            }
        }, filter);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        File folder = context.getFilesDir();
        // Every request timestamp is relative to the cancel's timestamp, now.
        long now = System.currentTimeMillis();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // Four requests: two for one older than the cancel, one for two, and one for one that is
        // newer than the cancel.
        downloader.onStartCommand(this.request(url + "one", new File(folder, "running"), now - 2), 0, 1);
        downloader.onStartCommand(this.request(url + "one", new File(folder, "queued"), now - 1), 0, 2);
        downloader.onStartCommand(this.request(url + "two", new File(folder, "other"), now - 1), 0, 3);
        downloader.onStartCommand(this.request(url + "one", new File(folder, "newer"), now + 1), 0, 4);
        // Waits until the server is mid-body, so the first request is running when the cancel
        // arrives.
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // Cancels uri one at time now: running (now - 2) and queued (now - 1) are older and stop,
        // while other has a different uri and newer (now + 1) is later.
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", url + "one").putExtra(P + "extra.TIMESTAMP", now);
        downloader.onStartCommand(cancel, 0, 5);
        // Lets the server finish the body so its handler thread can end.
        resume.countDown();
        Host.idle();
        server.stop(0);
        // The order shows the requests handled one at a time in arrival order, with queued
        // cancelled without ever starting.
        assertEquals("[DOWNLOADING running, CANCELLED running, CANCELLED queued, DOWNLOADING other, DOWNLOADED other, DOWNLOADING newer, DOWNLOADED newer]", this.results.toString());
        // The cancelled and skipped targets leave neither the file nor its .tmp file behind.
        assertFalse(new File(folder, "running").exists() || new File(folder, "running.tmp").exists() || new File(folder, "queued").exists());
        // newer got both 100-byte halves of the body.
        assertEquals(200, new File(folder, "newer").length());
        assertTrue(this.progress > 0);
    }

    /**
     * Builds an explicit FileDownloader intent carrying the source uri, target path and timestamp.
     */
    private Intent request(String uri, File to, long timestamp) {
        return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class).putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.TO_PATH", to.getPath()).putExtra(P + "extra.TIMESTAMP", timestamp);
    }
}
