/*
 * Holds a playlist and moves it to and from a private binary file. PlaylistFile reads and writes
 * the fields in one fixed order, and a Playlist is made either from a read file or from a Builder
 * fed parallel arrays. PlaylistFile and Builder each carry a volatile state that may be set to
 * CANCELLED from another thread. Reading or adding tracks checks that state before each track and
 * stops early. The Playlist constructor copies the track list, so later changes to a file's or a
 * builder's list do not reach it.
 */
package com.mitalin.ayat.al_kursi;

import android.content.ContextWrapper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks in order. It is read from an app-private file
 * (PlaylistFile) or made by a Builder.
 */
final class Playlist {
    final String id;
    final String title;
    final String description;
    final String author;
    final String category;
    final int version;
    /**
     * A copy made in the constructor; the list itself can still be modified.
     */
    final List<AudioItem> tracks;

    /** Takes what the file read; the file itself holds all the playlist needs. */
    Playlist(PlaylistFile file, ContextWrapper context) {
        // A nested class's private fields are open to its enclosing class, so the file's fields
        // are read directly.
        this(file.id, file.title, file.description, file.author, file.category, file.version, file.tracks);
    }

    private Playlist(String id, String title, String description, String author, String category, int version, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.author = author;
        this.category = category;
        this.version = version;
        // Copying here keeps later edits to the builder's or the file's list out of this playlist.
        this.tracks = new ArrayList<>(tracks);
    }

    /**
     * A playlist's saved form: a marker, the time it was saved, the metadata and the tracks.
     * The manager sets state from the main thread to cancel a read in progress, so it is volatile.
     */
    static final class PlaylistFile {
        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** "PLS1": a file that does not start with it is not a playlist file. */
        private static final int MAGIC = 0x504c5331;

        /**
         * Moves from PENDING to RUNNING, then to DONE or FAILED; CANCELLED is set from outside,
         * and no step of read overrides it.
         */
        volatile State state = State.PENDING;
        /** When the playlist was saved, in milliseconds since the epoch. */
        long timestamp;
        private String id;
        private String title;
        private String description;
        private String author;
        private String category;
        private int version;
        private final List<AudioItem> tracks = new ArrayList<>();

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            id = playlist.id;
            title = playlist.title;
            description = playlist.description;
            author = playlist.author;
            category = playlist.category;
            version = playlist.version;
            tracks.addAll(playlist.tracks);
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the app-private file. A missing file throws FileNotFoundException, a damaged one
         * IOException; both leave the state FAILED. Once the state turns CANCELLED the read stops.
         */
        void read(ContextWrapper context, String filename) throws IOException {
            // A file that is already CANCELLED stays CANCELLED; read still opens it but keeps no
            // tracks and never reaches DONE.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // openFileInput resolves the name only inside the app's private files directory, not
            // as a path.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                if (in.readInt() != MAGIC) {
                    throw new IOException("Not a playlist file: " + filename);
                }
                // Fields are read in exactly the order write emits them, so a change to one side
                // must be made to the other.
                timestamp = in.readLong();
                id = readString(in);
                title = readString(in);
                description = readString(in);
                author = readString(in);
                category = readString(in);
                version = in.readInt();
                int count = in.readInt();
                // write never emits a negative count, so one here means the data is damaged;
                // without this check the loop would simply be skipped.
                if (count < 0) {
                    throw new IOException("Bad track count " + count + ": " + filename);
                }
                for (int i = 0; i < count; i++) {
                    // Cancellation is checked once per track, so a cancelled read returns normally
                    // with the tracks read so far and no exception.
                    if (isCancelled()) {
                        return;
                    }
                    // Java evaluates arguments left to right, so the four strings map to file,
                    // title, description and trackType, in the order write stores them.
                    tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                }
                if (state == State.RUNNING) {
                    state = State.DONE;
                }
            } catch (IOException e) {
                // A read that is cancelled and then fails keeps CANCELLED, so cancellation is
                // never reported as FAILED.
                if (!isCancelled()) {
                    state = State.FAILED;
                }
                throw e;
            }
        }

        /** Writes the playlist with the current time as its timestamp; the caller closes the stream. */
        void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            out.writeInt(MAGIC);
            out.writeLong(timestamp);
            writeString(out, id);
            writeString(out, title);
            writeString(out, description);
            writeString(out, author);
            writeString(out, category);
            out.writeInt(version);
            out.writeInt(tracks.size());
            for (AudioItem track : tracks) {
                writeString(out, track.file);
                writeString(out, track.title);
                writeString(out, track.description);
                writeString(out, track.trackType);
            }
        }

        /** A string that may be null: a flag, then the string when there is one. */
        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(DataOutputStream out, String s) throws IOException {
            // Example: null is written as one false byte, and "ab" as a true byte, then a two-byte
            // length of 2, then its bytes; writeUTF throws when a string's encoded form exceeds
            // 65535 bytes.
            out.writeBoolean(s != null);
            if (s != null) {
                out.writeUTF(s);
            }
        }
    }

    /**
     * Makes a playlist from an id, a title, metadata and tracks. The manager cancels it from the
     * main thread, so state is volatile.
     */
    static final class Builder {
        enum State { PENDING, RUNNING, DONE, CANCELLED }

        private final String id;
        private final String title;
        /**
         * Optional metadata, set directly before build; if left unset, the strings are null and
         * version is 0.
         */
        String description;
        String author;
        String category;
        int version;
        private final List<AudioItem> tracks = new ArrayList<>();
        volatile State state = State.PENDING;

        Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds one track per entry of the four parallel arrays, until cancelled. */
        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only PENDING moves to RUNNING, and the loop checks cancellation first, so a builder
            // cancelled before this call adds nothing.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // The other three arrays must be at least as long as files, or indexing them throws.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /** Returns null once cancelled. */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // build can be called again and gives a further, separate playlist with the same
            // tracks.
            state = State.DONE;
            return new Playlist(id, title, description, author, category, version, tracks);
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
