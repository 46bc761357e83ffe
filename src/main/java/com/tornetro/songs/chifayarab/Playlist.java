package com.tornetro.songs.chifayarab;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks and what they share: the base URL that remote tracks are relative to,
 * artwork, a description and free-form metadata.
 */
public class Playlist {
    public String playlistId;
    public String name;
    public String baseUrl;
    public String artworkUrl;
    public String description;
    public String metadata;
    public List<AudioItem> tracks;

    /** The context is not needed to build a playlist from its data; it may be null. */
    public Playlist(PlaylistData data, Context context) {
        playlistId = data.playlistId;
        name = data.name;
        baseUrl = data.baseUrl;
        artworkUrl = data.artworkUrl;
        description = data.description;
        metadata = data.metadata;
        tracks = new ArrayList<>(data.tracks);
    }

    /**
     * A playlist as stored in an app-private file: a DataOutputStream of the time it was written,
     * the playlist's fields, the number of tracks and each track's four fields. The playlist
     * manager may set persistState to CANCELLED from another thread; a running load then stops.
     */
    public static class PlaylistData {
        public enum PersistState { START, IN_PROGRESS, COMPLETED, FAILED, CANCELLED }

        public volatile PersistState persistState = PersistState.START;
        public long timestamp;
        String playlistId;
        String name;
        String baseUrl;
        String artworkUrl;
        String description;
        String metadata;
        final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistData() {
        }

        public PlaylistData(Playlist playlist) {
            playlistId = playlist.playlistId;
            name = playlist.name;
            baseUrl = playlist.baseUrl;
            artworkUrl = playlist.artworkUrl;
            description = playlist.description;
            metadata = playlist.metadata;
            tracks.addAll(playlist.tracks);
        }

        public boolean isCancelled() {
            return persistState == PersistState.CANCELLED;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(context.openFileInput(filename)))) {
                timestamp = in.readLong();
                playlistId = readString(in);
                name = readString(in);
                baseUrl = readString(in);
                artworkUrl = readString(in);
                description = readString(in);
                metadata = readString(in);
                for (int i = in.readInt(); i > 0; i--) {
                    if (isCancelled()) {
                        return;
                    }
                    tracks.add(new AudioItem(readString(in), readString(in), readString(in),
                            readString(in)));
                }
            } catch (IOException ex) {
                persistState = PersistState.FAILED;
                throw ex;
            }
            if (!isCancelled()) {
                persistState = PersistState.COMPLETED;
            }
        }

        /** Writes the playlist, stamped with the current time. */
        public void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            out.writeLong(timestamp);
            writeString(out, playlistId);
            writeString(out, name);
            writeString(out, baseUrl);
            writeString(out, artworkUrl);
            writeString(out, description);
            writeString(out, metadata);
            out.writeInt(tracks.size());
            for (AudioItem track : tracks) {
                writeString(out, track.file);
                writeString(out, track.title);
                writeString(out, track.description);
                writeString(out, track.trackType);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }
    }

    /**
     * Builds a playlist from parallel arrays of track fields. The caller sets the four
     * playlist-level fields; cancel() may come from another thread.
     */
    public static class PlaylistExpander {
        public enum ExpandState { START, PARSING, COMPLETED, FAILED, CANCELLED }

        public volatile ExpandState state = ExpandState.START;
        public String baseUrl;
        public String artworkUrl;
        public String description;
        public String metadata;
        private final String playlistId;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean cancelled;

        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Adds a track for each index of the arrays, which must be of one length. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            state = ExpandState.PARSING;
            int count = files.length;
            if (titles.length != count || descriptions.length != count
                    || trackTypes.length != count) {
                state = ExpandState.FAILED;
                return this;
            }
            for (int i = 0; i < count && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            state = cancelled ? ExpandState.CANCELLED : ExpandState.COMPLETED;
            return this;
        }

        /** The playlist (no tracks before expand); null once cancelled or when expanding failed. */
        public Playlist build() {
            if (cancelled || state == ExpandState.FAILED) {
                return null;
            }
            PlaylistData data = new PlaylistData();
            data.playlistId = playlistId;
            data.name = name;
            data.baseUrl = baseUrl;
            data.artworkUrl = artworkUrl;
            data.description = description;
            data.metadata = metadata;
            data.tracks.addAll(tracks);
            return new Playlist(data, null);
        }
    }
}
