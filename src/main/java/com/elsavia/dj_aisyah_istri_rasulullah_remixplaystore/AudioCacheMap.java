package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache index: URI -> CacheItem, at most capacity items. Reading or changing an item counts
 * as using it; when an added item takes the map over capacity, the least recently used items are
 * dropped, and a dropped item that was downloaded has its file deleted through FileDeleteTask, the
 * result going to deleteListener. Every setState is told to statusListener. The files live in
 * getDirectory(). A map is read from and written to a stream as plain text, one item a line, for
 * the saver, loader and updater; as they use maps off the main thread, the methods are
 * synchronized.
 */
public class AudioCacheMap {

    /**
     * Told the outcome of deleting the file of an item dropped over capacity.
     */
    public interface DeleteListener {
        void onDeleteResult(String uri, String path, boolean deleted);
    }

    /**
     * A map standing for "no cache", never given items.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Folder of this app's files under the public Music directory.
     */
    private static final String FOLDER = "DJ Aisyah Istri Rasulullah Remix";

    CacheStatusHandler.StatusListener statusListener;
    DeleteListener deleteListener;
    private final int capacity;
    /**
     * In access order: the least recently used item comes first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * containsKey does not count as a use, so the least-recently-used order is left as it is.
     */
    public synchronized boolean contains(String uri) {
        return this.items.containsKey(uri);
    }

    /**
     * The item, or CacheItem.empty() for a URI not in the map.
     */
    public synchronized CacheItem getItem(String uri) {
        // A hit moves the item to the end, making it the most recently used. A miss adds nothing
        // to the map.
        CacheItem item = this.items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String uri) {
        return this.getItem(uri).state;
    }

    public boolean isDownloaded(String uri) {
        return this.getItem(uri).downloaded;
    }

    /**
     * The item's file in getDirectory(), or "" when it has no file name.
     */
    public String getFilePath(String uri) {
        String fileName = this.getItem(uri).fileName;
        // For example, the file name "song.mp3" gives "<getDirectory()>/song.mp3".
        return fileName.length() > 0 ? new File(this.getDirectory(), fileName).getPath() : "";
    }

    /**
     * Where FileDownloader writes the item's file until it is complete.
     */
    public String getTempPath(String uri) {
        return this.getFilePath(uri) + ".tmp";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), FOLDER).getPath();
    }

    public void setState(String uri, CacheItem.CacheState state) {
        // Only the change is made under the lock. The listener is called after the lock is
        // released, so its code never runs while this map's monitor is held.
        synchronized (this) {
            // item() adds a missing URI, which can drop the least recently used items.
            this.item(uri).state = state;
        }
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(uri, state);
        }
    }

    public synchronized void setBytes(String uri, int bytes) {
        this.item(uri).bytes = bytes;
    }

    public void setBytesAndState(String uri, int bytes, CacheItem.CacheState state) {
        this.setBytes(uri, bytes);
        this.setState(uri, state);
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        this.item(uri).downloaded = downloaded;
    }

    public synchronized void setFileName(String uri, String fileName) {
        this.item(uri).fileName = fileName;
    }

    /**
     * Adds copies of the other map's items for the URIs this map lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The entries are copied under the other map's lock and then handled under this lock
        // alone, so the two locks are never held together.
        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Items already in this map keep their values. Adding through item() can trim this
                // map to capacity, which can drop items merged earlier in this loop.
                if (!this.items.containsKey(entry.getKey())) {
                    CacheItem item = this.item(entry.getKey());
                    item.fileName = entry.getValue().fileName;
                    item.state = entry.getValue().state;
                    item.bytes = entry.getValue().bytes;
                    item.downloaded = entry.getValue().downloaded;
                }
            }
        }
    }

    /**
     * A file name for the URI: its last path segment, with "-1", "-2"... put before the extension
     * while that name is a file (or partial download) in the directory or another item's name.
     */
    public synchronized String createFileName(String uri) {
        String name = uri.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        if (name.length() == 0) {
            name = "audio";
        }
        // Requiring dot > 0 means a name like ".mp3" is all base and has no extension. For
        // "a.b.mp3" the base is "a.b".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        // For example, if "song.mp3" is taken, the names tried next are "song-1.mp3", then
        // "song-2.mp3", and so on. Numbering starts at 1 on every call.
        for (int n = 1; this.isTaken(uri, candidate); n++) {
            candidate = base + "-" + n + extension;
        }
        return candidate;
    }

    private boolean isTaken(String uri, String name) {
        File directory = new File(this.getDirectory());
        if (new File(directory, name).exists() || new File(directory, name + ".tmp").exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            // The URI's own item is not counted, so asking again for the same URI can return its
            // current name.
            if (!entry.getKey().equals(uri) && name.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The URI's item, added (and the map trimmed to capacity) if missing.
     */
    private CacheItem item(String uri) {
        CacheItem item = this.items.get(uri);
        if (item == null) {
            item = new CacheItem();
            this.items.put(uri, item);
            // The iterator starts at the least recently used item. Removing through it keeps the
            // iteration valid.
            Iterator<Map.Entry<String, CacheItem>> eldest = this.items.entrySet().iterator();
            // With capacity 0 even the new item is dropped at once. It is still returned, so
            // changes to it are not kept in the map.
            while (this.items.size() > this.capacity && eldest.hasNext()) {
                Map.Entry<String, CacheItem> entry = eldest.next();
                eldest.remove();
                // Only an item marked downloaded has its file deleted.
                if (entry.getValue().downloaded) {
                    this.deleteFile(entry.getKey(), new File(this.getDirectory(), entry.getValue().fileName).getPath());
                }
            }
        }
        return item;
    }

    private void deleteFile(final String uri, final String path) {
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void onResult(boolean deleted) {
                // The listener is read when the task reports back, not when the deletion starts.
                if (AudioCacheMap.this.deleteListener != null) {
                    AudioCacheMap.this.deleteListener.onDeleteResult(uri, path, deleted);
                }
            }
        }).execute(path);
    }

    /**
     * Writes the items, least recently used first, one a line: file name, state, bytes,
     * downloaded flag and URI, separated by tabs. The stream is flushed, not closed.
     */
    public synchronized void write(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            writer.write(item.fileName + "\t" + item.state.name() + "\t" + item.bytes + "\t" + item.downloaded + "\t" + entry.getKey() + "\n");
        }
        // Closing the writer would close out as well. Flushing alone hands the buffered text to
        // out.
        writer.flush();
    }

    /**
     * Writes the map to the app-private file of that name. Synchronized on the map, so the saver
     * and the updater never write one map's file at the same time.
     */
    public synchronized void writeFile(Context context, String name) throws IOException {
        // MODE_PRIVATE replaces the file's previous contents.
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            this.write(out);
        }
    }

    /**
     * Reads the app-private file of that name; FileNotFoundException when there is none.
     */
    public static AudioCacheMap readFile(Context context, String name) throws IOException {
        try (InputStream in = context.openFileInput(name)) {
            return read(in);
        }
    }

    /**
     * Reads a map written by write(), with the default capacity and no listeners.
     */
    public static AudioCacheMap read(InputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // The limit of 5 keeps a URI that contains tabs whole in fields[4]. Lines with fewer
            // fields are skipped.
            String[] fields = line.split("\t", 5);
            if (fields.length == 5) {
                CacheItem item = new CacheItem();
                item.fileName = fields[0];
                // A bad state name or byte count throws and fails the whole read. The loader
                // reports that failure as ERROR.
                item.state = CacheItem.CacheState.valueOf(fields[1]);
                item.bytes = Integer.parseInt(fields[2]);
                item.downloaded = Boolean.parseBoolean(fields[3]);
                // Items are put directly, with no trimming to capacity and no listeners, so a long
                // file can leave the map over capacity. Lines are read in file order, which
                // restores the least-recently-used order. For a repeated URI, its last line wins.
                map.items.put(fields[4], item);
            }
        }
        return map;
    }
}
