package com.Telnezo.songs.safouanee;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;

/**
 * A playlist: its details and its tracks, in order.
 */
public class Playlist {
    String id;
    String title;
    String description;
    String author;
    String category;

    /**
     * The context the playlist was made in; an expander of it works in the same one.
     */
    Context context;

    final ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();

    /**
     * A new, empty playlist.
     */
    Playlist(String id, Context context) {
        this.id = id;
        this.context = context;
    }

    /**
     * The playlist a file was loaded into.
     */
    Playlist(PlaylistFile file, Context context) {
        this(file.id, context);
        this.title = file.title;
        this.description = file.description;
        this.author = file.author;
        this.category = file.category;
        this.tracks.addAll(file.tracks);
    }

    /**
     * The saved form of a playlist: a version number, the save time, the details, the number of
     * tracks and, for each track, its uri, title, description and track type.
     */
    static class PlaylistFile {

        enum SaveState {
            LOADING,
            SAVING,
            COMPLETED,
            FAILED,
            CANCELLED
        }

        /**
         * Version of the saved form; a file starting with another number is not a playlist.
         */
        private static final int FILE_VERSION = 1;

        /**
         * Volatile because a cancel sets it from the main thread while a load or write runs.
         */
        public volatile SaveState state;

        /**
         * The save time, in milliseconds since the epoch.
         */
        public long timestamp;

        String id;
        String title;
        String description;
        String author;
        String category;
        final ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.id = playlist.id;
            this.title = playlist.title;
            this.description = playlist.description;
            this.author = playlist.author;
            this.category = playlist.category;
            this.tracks.addAll(playlist.tracks);
        }

        boolean isCancelled() {
            return this.state == SaveState.CANCELLED;
        }

        /**
         * Reads the app file of that name. The state ends COMPLETED, FAILED when the content is not
         * a playlist, or CANCELLED when a cancel came while it read.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read
         */
        void load(final Context context, final String filename) throws IOException {
            this.state = SaveState.LOADING;
            DataInputStream dis = new DataInputStream(
                    new BufferedInputStream(context.openFileInput(filename)));
            try {
                if (dis.readInt() != FILE_VERSION) {
                    this.state = SaveState.FAILED;
                    return;
                }
                this.timestamp = dis.readLong();
                this.id = readString(dis);
                this.title = readString(dis);
                this.description = readString(dis);
                this.author = readString(dis);
                this.category = readString(dis);
                final int count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        return;
                    }
                    this.tracks.add(new AudioItem(dis.readUTF(), dis.readUTF(),
                            dis.readUTF(), dis.readUTF()));
                }
                if (!isCancelled()) {
                    this.state = SaveState.COMPLETED;
                }
            } finally {
                dis.close();
            }
        }

        /**
         * Writes the playlist with the current time as its save time, stopping between two tracks
         * when cancelled.
         *
         * @throws InterruptedIOException when cancelled, so a cut-off file is not reported as saved
         */
        void write(final DataOutputStream dos) throws IOException {
            this.timestamp = System.currentTimeMillis();
            dos.writeInt(FILE_VERSION);
            dos.writeLong(this.timestamp);
            writeString(dos, this.id);
            writeString(dos, this.title);
            writeString(dos, this.description);
            writeString(dos, this.author);
            writeString(dos, this.category);
            dos.writeInt(this.tracks.size());
            for (AudioItem item : this.tracks) {
                if (isCancelled()) {
                    throw new InterruptedIOException("Playlist save cancelled");
                }
                dos.writeUTF(item.uri);
                dos.writeUTF(item.title);
                dos.writeUTF(item.description);
                dos.writeUTF(item.trackType);
            }
        }

        /**
         * A detail that may be null is written with a flag before it.
         */
        private static void writeString(final DataOutputStream dos, final String value)
                throws IOException {
            dos.writeBoolean(value != null);
            if (value != null) {
                dos.writeUTF(value);
            }
        }

        private static String readString(final DataInputStream dis) throws IOException {
            return dis.readBoolean() ? dis.readUTF() : null;
        }
    }

    /**
     * Builds a playlist from the string arrays of its tracks.
     */
    static class PlaylistExpander {

        enum ExpandState {
            PENDING,
            RUNNING,
            COMPLETED,
            CANCELLED
        }

        String title;
        String description;
        String author;
        String category;

        /**
         * Volatile because cancel is called from the main thread while expand runs.
         */
        volatile ExpandState state = ExpandState.PENDING;

        private final String id;
        private final Context context;
        private Playlist playlist;

        PlaylistExpander(String id, Context context) {
            this.id = id;
            this.context = context;
        }

        void cancel() {
            this.state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return this.state == ExpandState.CANCELLED;
        }

        /**
         * Makes a playlist with one track per file; the title, description and track type at the
         * same index go with it, "" where an array is shorter.
         *
         * @return this expander, whose getPlaylist gives the result
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            this.state = ExpandState.RUNNING;
            Playlist result = new Playlist(this.id, this.context);
            result.title = this.title;
            result.description = this.description;
            result.author = this.author;
            result.category = this.category;
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                result.tracks.add(new AudioItem(files[i], at(titles, i),
                        at(descriptions, i), at(trackTypes, i)));
            }
            this.playlist = result;
            this.state = ExpandState.COMPLETED;
            return this;
        }

        /**
         * @return the expanded playlist, or null when cancelled
         */
        Playlist getPlaylist() {
            return isCancelled() ? null : this.playlist;
        }

        private static String at(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }
    }
}
