package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

import android.app.IntentService;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI (through URLConnection, so http and file URLs) into TO_PATH, one request at a
 * time. The bytes go to TO_PATH + ".tmp", renamed to TO_PATH when complete; with OVERWRITE false a
 * file already at TO_PATH is kept. A response whose content type is in UNACCEPTABLE_MIME_TYPES
 * ends in ERROR. Broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR, each carrying
 * the request's extras. CANCEL is handled in onStartCommand, so that it reaches a download already
 * running: a request for the cancel's URI whose TIMESTAMP is not newer than the cancel's stops
 * (running) or is skipped when its turn comes (queued), with CANCELLED.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = PREFIX + "FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = PREFIX + "FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = PREFIX + "FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = PREFIX + "FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = PREFIX + "FileDownloader.broadcast.ERROR";
    static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    static final String EXTRA_OVERWRITE = PREFIX + "extra.OVERWRITE";
    static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /**
     * At most one PROGRESS broadcast in this many milliseconds.
     */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * The TIMESTAMP of the latest cancel of each URI: written in onStartCommand, read on the
     * worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives and before it is queued, so a cancel is
        // recorded while an earlier download is still running. A cancel without TIMESTAMP counts
        // from now.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA_FROM_URI) != null) {
            this.cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The cancel intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        File temp = new File(file.getPath() + ".tmp");
        // A request whose URI was cancelled while it waited in the queue ends here, before any
        // connection is made.
        if (this.isCancelled(intent)) {
            this.send(this.result(BROADCAST_CANCELLED, intent));
            return;
        }
        // An existing file counts as downloaded without the server being contacted.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && file.exists()) {
            this.send(this.result(BROADCAST_DOWNLOADED, intent));
            return;
        }
        try {
            URLConnection connection = new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            if (intent.getStringExtra(EXTRA_ACCEPT_HEADER) != null) {
                connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
            }
            boolean cancelled;
            try (InputStream in = connection.getInputStream()) {
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                // Only the lowercased media type is compared, so "text/html; charset=utf-8"
                // matches "text/html". The list must therefore hold lowercase types without
                // parameters.
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                    this.send(this.result(BROADCAST_ERROR, intent).putExtra(EXTRA_ERROR_MESSAGE, "Unacceptable content type: " + type));
                    // Returns before the temp file is created; try-with-resources still closes the
                    // input.
                    return;
                }
                // An unknown length (-1) is sent as a total of 0.
                long total = Math.max(connection.getContentLengthLong(), 0);
                this.send(this.result(BROADCAST_DOWNLOADING, intent));
                long bytes = 0;
                long lastProgress = 0;
                byte[] buffer = new byte[8192];
                int n = 0;
                try (OutputStream out = new FileOutputStream(temp)) {
                    // The cancel check comes before every read, so a cancel stops the download
                    // within one buffer. It also means cancelled is always assigned before it is
                    // tested below.
                    while (!(cancelled = this.isCancelled(intent)) && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        bytes += n;
                        // lastProgress starts at 0, so the first chunk always sends PROGRESS.
                        if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL) {
                            lastProgress = System.currentTimeMillis();
                            this.send(this.result(BROADCAST_PROGRESS, intent).putExtra(EXTRA_PROGRESS_BYTES, bytes).putExtra(EXTRA_TOTAL_BYTES, total));
                        }
                    }
                }
            }
            // Both streams are closed by now, so the temp file can be deleted or renamed.
            if (cancelled) {
                temp.delete();
                this.send(this.result(BROADCAST_CANCELLED, intent));
            } else if (temp.renameTo(file)) {
                this.send(this.result(BROADCAST_DOWNLOADED, intent));
            } else {
                temp.delete();
                this.send(this.result(BROADCAST_ERROR, intent).putExtra(EXTRA_ERROR_MESSAGE, "Unable to rename " + temp));
            }
        } catch (IOException e) {
            temp.delete();
            this.send(this.result(BROADCAST_ERROR, intent).putExtra(EXTRA_ERROR_MESSAGE, e.toString()));
        }
    }

    /**
     * Whether a cancel for the request's URI came with a TIMESTAMP not older than the request's.
     * "Not older" rather than "newer": a cancel sent in the same millisecond as its request still
     * cancels it.
     */
    private boolean isCancelled(Intent request) {
        Long cancelTime = this.cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request without TIMESTAMP reads as 0, so any cancel of its URI stops it. Cancels are
        // never removed, so a later request needs a newer TIMESTAMP to run.
        return cancelTime != null && request.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTime;
    }

    private Intent result(String action, Intent request) {
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied, so receivers can tell which URI and path a result belongs
        // to.
        result.putExtras(request);
        return result;
    }

    private void send(Intent result) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
