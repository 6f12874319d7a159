package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, where it comes from, who made it, a description, a cover image and
 * its tracks. {@link PlaylistBuilder} makes one from the four track string arrays;
 * {@link PlaylistLoader} reads one from, or writes one to, an app-private file.
 */
public class Playlist {
    public String id;
    public String name;
    public String source;
    public String author;
    public String description;
    public String coverImage;
    public List<AudioItem> tracks = new ArrayList<AudioItem>();

    /**
     * Builds a playlist from its id and name, the four metadata fields and the tracks added. A
     * cancelled builder stops adding tracks and builds nothing (build() gives null).
     */
    public static class PlaylistBuilder {
        public String source;
        public String author;
        public String description;
        public String coverImage;
        private final Playlist playlist = new Playlist();
        /**
         * Volatile so that another thread can cancel, or poll running and built, while addTracks
         * runs.
         */
        private volatile boolean running;
        private volatile boolean built;
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String name) {
            this.playlist.id = id;
            this.playlist.name = name;
        }

        /**
         * Adds one track for each file, with the title, description and type at the same index.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // titles, descriptions and types must each be at least files.length long.
            this.running = true;
            // A cancel from another thread is seen between tracks; tracks already added stay, but
            // build() then gives null.
            for (int i = 0; i < files.length && !this.cancelled; i++) {
                this.playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            this.running = false;
            return this;
        }

        public Playlist build() {
            // Set even when cancelled, so isPending turns false either way.
            this.built = true;
            if (this.cancelled) {
                return null;
            }
            // The metadata fields are copied only here, so they must be set before build() is
            // called.
            this.playlist.source = this.source;
            this.playlist.author = this.author;
            this.playlist.description = this.description;
            this.playlist.coverImage = this.coverImage;
            return this.playlist;
        }

        public void cancel() {
            this.cancelled = true;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        public boolean isRunning() {
            return this.running;
        }

        /**
         * True until build() or cancel() is called.
         */
        public boolean isPending() {
            return !this.built && !this.cancelled;
        }
    }

    /**
     * Reads a playlist from an app-private file (made with no playlist) or writes one (made with
     * it). The file holds the time it was written (the header), then the six playlist fields,
     * the track count and the four fields of each track; each field is a present flag followed,
     * when present, by the string, so null fields read back as null.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Set to CANCELLED by a service to stop a read in progress.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file read by readFile was written, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Null for a loader made to read; writeFile needs a playlist.
         */
        private final Playlist playlist;
        private String name;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Opens the named file and reads its header.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        public void readFile(Context context, String name) throws IOException {
            // Kept because getPlaylist opens the file again by this name.
            this.name = name;
            DataInputStream in = open(context);
            try {
                // Only the header is read. The loader stays RUNNING, or CANCELLED, until
                // getPlaylist ends.
                this.timestamp = in.readLong();
            } catch (IOException ex) {
                this.state = LoaderState.FAILED;
                throw ex;
            } finally {
                in.close();
            }
        }

        /**
         * Reads the playlist past the header of the file named in readFile; a cancelled loader
         * stops reading and gives null.
         */
        public Playlist getPlaylist(Context context) throws IOException {
            DataInputStream in = open(context);
            try {
                // Skips the header that readFile already read.
                in.readLong();
                Playlist playlist = new Playlist();
                playlist.id = readString(in);
                playlist.name = readString(in);
                playlist.source = readString(in);
                playlist.author = readString(in);
                playlist.description = readString(in);
                playlist.coverImage = readString(in);
                int count = in.readInt();
                // A cancel is seen between tracks; a cancelled read leaves the state CANCELLED and
                // returns null.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    // Java evaluates arguments left to right, so these four reads follow the
                    // written order: path, title, description, type.
                    playlist.tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                }
                // Checked again after the loop, so a cancel that arrives after the last track
                // still gives null.
                if (isCancelled()) {
                    return null;
                }
                this.state = LoaderState.DONE;
                return playlist;
            } catch (IOException ex) {
                this.state = LoaderState.FAILED;
                throw ex;
            } finally {
                in.close();
            }
        }

        /**
         * Writes the header (now) and the playlist into the named app-private file.
         */
        public void writeFile(Context context, String name) throws IOException {
            this.state = LoaderState.RUNNING;
            try {
                // MODE_PRIVATE replaces any existing file of that name.
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE)));
                try {
                    // The header goes first; both readFile and getPlaylist read it before anything
                    // else.
                    out.writeLong(System.currentTimeMillis());
                    writeString(out, this.playlist.id);
                    writeString(out, this.playlist.name);
                    writeString(out, this.playlist.source);
                    writeString(out, this.playlist.author);
                    writeString(out, this.playlist.description);
                    writeString(out, this.playlist.coverImage);
                    // The count precedes the tracks so that getPlaylist knows how many to read.
                    out.writeInt(this.playlist.tracks.size());
                    for (AudioItem track : this.playlist.tracks) {
                        writeString(out, track.path);
                        writeString(out, track.title);
                        writeString(out, track.description);
                        writeString(out, track.type);
                    }
                } finally {
                    // Closing flushes the buffer, so bytes reach the file only here.
                    out.close();
                }
                this.state = LoaderState.DONE;
            } catch (IOException ex) {
                this.state = LoaderState.FAILED;
                throw ex;
            }
        }

        public boolean isCancelled() {
            return this.state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return this.state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return this.state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return this.state == LoaderState.PENDING;
        }

        /**
         * Opens the file named in readFile; a loader not cancelled is then running.
         */
        private DataInputStream open(Context context) throws IOException {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(this.name)));
                // A cancel set before the file is opened is kept, so the read can still be
                // stopped.
                if (!isCancelled()) {
                    this.state = LoaderState.RUNNING;
                }
                return in;
            } catch (IOException ex) {
                this.state = LoaderState.FAILED;
                throw ex;
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            // The flag lets a null field come back as null instead of being passed to readUTF.
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                // writeUTF accepts at most 65535 encoded bytes; a longer field throws
                // UTFDataFormatException and the write ends FAILED.
                out.writeUTF(value);
            }
        }
    }
}
