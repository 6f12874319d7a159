package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 5-11: AudioCacheService driven as its callers drive it, downloading from a local HTTP
 * server, with its results caught as local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.";
    /**
     * Only these AudioCache results are recorded; other broadcasts are not caught.
     */
    private static final String[] RESULTS = {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"};

    private final List<Intent> received = new ArrayList<Intent>();
    private Context context;
    private HttpServer server;
    private String accept;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        Host.reset();
        this.context = RuntimeEnvironment.getApplication();
        // Port 0 picks a free port, which url() reads back.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath();
                // Kept so a test can check the Accept header that the download sent.
                AudioCacheServiceTest.this.accept = exchange.getRequestHeaders().getFirst("Accept");
                // Names containing "slow" wait 500 ms, which leaves time for a cancel to land
                // mid-download.
                if (name.contains("slow")) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                byte[] body = ("audio of " + name).getBytes(StandardCharsets.UTF_8);
                // Names ending in .html get text/html with a charset parameter, the type the
                // service refuses.
                exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        this.server.start();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String result : RESULTS) {
            filter.addAction(P + "AudioCache.broadcast." + result);
        }
        LocalBroadcastManager.getInstance(this.context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AudioCacheServiceTest.this.received.add(intent);
            }
        }, filter);
        this.service = Host.register(Robolectric.buildService(AudioCacheService.class).create().get());
    }

    @After
    public void tearDown() {
        this.server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/" + name;
    }

    /** The last AudioCache broadcast of that kind, or null. */
    private Intent last(String result) {
        // Later matches overwrite found, so the last broadcast wins.
        Intent found = null;
        for (Intent intent : this.received) {
            if ((P + "AudioCache.broadcast." + result).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private Intent command(String action, String extra, String value) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
    }

    @Test
    public void downloadsIntoTheCacheFolderOnceAndRefusesHtml() throws IOException {
        String uri = this.url("song5.mp3");
        assertTrue(this.service.download(uri));
        NotificationManager manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted as soon as download() is called, before the queue runs.
        assertEquals("audio_cache", shadowOf(manager).getNotification(R.id.audio_download_notification).getChannelId());
        Host.runServices();
        File file = new File(this.service.getFilePath(uri));
        assertEquals(new File(this.service.getCacheDirectory()), file.getParentFile());
        assertEquals("audio of /song5.mp3", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("audio/*", this.accept);
        assertEquals(CacheItem.CacheState.DOWNLOADED, this.service.getItem(uri).state);
        assertEquals(file.getPath(), this.last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));

        // A second request for a downloaded URI is answered with ALREADY_IN_CACHE instead of a new
        // download.
        this.service.download(uri);
        Host.runServices();
        assertEquals(file.getPath(), this.last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));

        String page = this.url("page5.html");
        this.service.download(page);
        Host.runServices();
        assertEquals(CacheItem.CacheState.ERROR, this.service.getItem(page).state);
        assertTrue(this.last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        // Refused content leaves no file at the item's path.
        assertFalse(new File(this.service.getFilePath(page)).exists());
        // every download has ended: the "downloading" notification is gone
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cancelsADownload() {
        String uri = this.url("slow6.mp3");
        this.service.download(uri);
        // Cancelled before the queue runs, so the slow download never completes.
        this.service.cancelDownload(uri);
        Host.runServices();
        assertEquals(CacheItem.CacheState.CANCELLED, this.service.getItem(uri).state);
        assertEquals("CANCELLED", this.last("STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
        assertNull(this.last("DOWNLOADED"));
        assertFalse(new File(this.service.getFilePath(uri)).exists());
        assertFalse(new File(this.service.getTempPath(uri)).exists());
    }

    @Test
    public void deletesADownloadedItem() {
        String uri = this.url("song7.mp3");
        this.service.download(uri);
        Host.runServices();
        String path = this.service.getFilePath(uri);
        assertTrue(new File(path).exists());
        // Deletion is requested as a command intent, the way other callers send it.
        this.service.onStartCommand(this.command("DELETE", "FROM_URI", uri), 0, 1);
        Host.runServices();
        assertFalse(new File(path).exists());
        assertEquals(path, this.last("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(this.service.isDownloaded(uri));
    }

    @Test
    public void savesOnlyIfChangedAndLoadsTheIndex() throws Exception {
        String uri = this.url("song8.mp3");
        // requested before any cache is selected: the first cache selected keeps it
        this.service.download(uri);
        this.service.selectCache("index8");
        Host.runServices();
        assertEquals("index8", this.last("SAVED").getStringExtra(P + "extra.FILENAME"));

        Intent save = this.command("SAVE_CACHE", "FILENAME", "index8").putExtra(P + "extra.ONLY_IF_CHANGED", true);
        this.service.onStartCommand(save, 0, 1);
        // Nothing has changed since the last save, so no service is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // The sleeps give each change a time later than the save before it.
        Thread.sleep(5);
        this.service.setItemState(uri, CacheItem.CacheState.READY);
        this.service.onStartCommand(save, 0, 2);
        // a change while that save is in flight is still to be saved after it
        Thread.sleep(5);
        this.service.setItemState(uri, CacheItem.CacheState.READY);
        Host.runServices();
        AudioCacheMap saved = AudioCacheMap.readFile(this.context, "index8");
        assertEquals(CacheItem.CacheState.READY, saved.getState(uri));
        assertTrue(saved.isDownloaded(uri));
        // The change made during the earlier save makes this save start a service.
        this.service.onStartCommand(save, 0, 3);
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        Host.runServices();

        // Loading the index replaces this ERROR with the saved READY.
        this.service.setItemState(uri, CacheItem.CacheState.ERROR);
        this.service.onStartCommand(this.command("LOAD_CACHE", "FILENAME", "index8"), 0, 3);
        Host.runServices();
        assertEquals("index8", this.last("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(CacheItem.CacheState.READY, this.service.getItem(uri).state);
        assertEquals(saved.getFilePath(uri), this.service.getFilePath(uri));
    }

    @Test
    public void mergesAnotherCacheFileAndDeletesIt() throws IOException {
        this.service.selectCache("index9");
        String mine = this.url("mine9.mp3");
        String theirs = this.url("theirs9.mp3");
        this.service.download(mine);
        Host.runServices();
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setFileName(theirs, "theirs9.mp3");
        other.setDownloaded(theirs, true);
        other.writeFile(this.context, "other9");

        // Loading another file merges it into the current cache and then deletes that file.
        this.service.requestLoad("other9");
        Host.runServices();
        assertEquals("other9", this.last("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(this.service.isDownloaded(mine));
        assertTrue(this.service.isDownloaded(theirs));
        assertFalse(this.context.getFileStreamPath("other9").exists());
        assertNull(AudioCacheService.getCache("other9"));
    }

    @Test
    public void recordsADownloadInTheCacheFileItWasRequestedFor() throws IOException {
        this.service.selectCache("index10a");
        String uri = this.url("song10.mp3");
        this.service.download(uri);
        // The cache is switched while the download is still queued; the result is recorded in
        // index10a, not in the cache now selected.
        this.service.selectCache("index10b");
        Host.runServices();
        String path = this.last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertTrue(new File(path).exists());
        AudioCacheMap recorded = AudioCacheMap.readFile(this.context, "index10a");
        assertTrue(recorded.isDownloaded(uri));
        assertEquals(path, recorded.getFilePath(uri));
        assertFalse(this.service.isCached(uri));
    }

    @Test
    public void deletesTheLeastRecentlyUsedFileOverCapacity() {
        // A map of capacity 2, so a third download evicts one file.
        AudioCacheService.registerCache("index11", new AudioCacheMap(2, null));
        this.service.selectCache("index11");
        String a = this.url("a11.mp3");
        String b = this.url("b11.mp3");
        this.service.download(a);
        this.service.download(b);
        Host.runServices();
        String pathA = this.service.getFilePath(a);
        String pathB = this.service.getFilePath(b);
        // Reading a marks it as used, which leaves b the least recently used.
        this.service.getItem(a);
        this.service.download(this.url("c11.mp3"));
        Host.runServices();
        assertEquals(b, this.last("DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(new File(pathB).exists());
        assertTrue(new File(pathA).exists());
        assertFalse(this.service.isCached(b));
    }
}
