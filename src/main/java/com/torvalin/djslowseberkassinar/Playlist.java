/*
 * Reads and writes a playlist, with its tracks, as one JSON object in a private app file, and
 * builds new playlists from parallel track arrays. PlaylistLoader.load parses the file into a
 * private Playlist that the Playlist(PlaylistLoader, Context) constructor copies field by field,
 * and save writes the loader's playlist back with a fresh timestamp. PlaylistExpander collects
 * metadata and tracks, then build makes a playlist from them. Both helpers have a volatile state
 * that another thread may set to CANCELLED while work runs, and once cancelled that state is never
 * overwritten.
 */
package com.torvalin.djslowseberkassinar;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks, kept in the app's own files as one JSON object.
 */
public class Playlist {

    public String id;
    public String title;
    public String source;
    public String cover;
    public String group;
    public String notes;
    /**
     * Stored as given, not copied, so a playlist shares its list with whoever passed it in.
     */
    public final List<Track> tracks;

    public static final class Track {

        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {

            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Keeps the tracks list as given, so the caller decides whether to copy it first.
     */
    private Playlist(String id, String title, String source, String cover, String group,
                     String notes, List<Track> tracks) {

        this.id = id;
        this.title = title;
        this.source = source;
        this.cover = cover;
        this.group = group;
        this.notes = notes;
        this.tracks = tracks;
    }

    /**
     * The playlist that the loader read.
     */
    Playlist(PlaylistLoader loader, Context context) {

        // Shares the loader's track list rather than copying it, and must only be called after a
        // load set the playlist, or it throws NullPointerException.
        this(loader.playlist.id, loader.playlist.title, loader.playlist.source,
                loader.playlist.cover, loader.playlist.group, loader.playlist.notes,
                loader.playlist.tracks);
    }

    /**
     * Reads a playlist from, or writes one to, a file of the app's own.
     */
    public static class PlaylistLoader {

        /**
         * FAILED is set only by load, and CANCELLED only from outside this class.
         */
        public enum LoadState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        // Set to CANCELLED from the main thread while a load runs on the worker thread.
        public volatile LoadState state = LoadState.PENDING;
        // When the playlist was saved, in milliseconds.
        public long timestamp;
        /**
         * Null until a load succeeds or the playlist is passed to the constructor, and save needs
         * it to be set.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {

            this.playlist = playlist;
        }

        public boolean isCancelled() {

            return state == LoadState.CANCELLED;
        }

        public void load(Context context, String filename) throws IOException {

            // A loader cancelled before it starts reads nothing and leaves playlist and timestamp
            // as they were.
            if(isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;

            // The whole file is read as UTF-8 before parsing, and a missing file throws
            // FileNotFoundException straight out of openFileInput.
            try (FileInputStream in = context.openFileInput(filename)) {
                JSONObject json = new JSONObject(
                        new String(in.readAllBytes(), StandardCharsets.UTF_8));
                JSONArray array = json.getJSONArray("tracks");
                List<Track> tracks = new ArrayList<Track>();

                // Each element must be an object, or getJSONObject throws and the whole load
                // fails.
                for(int i = 0; i < array.length(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    // The null fallback turns a missing key into a null field rather than an empty
                    // string.
                    tracks.add(new Track(track.optString("file", null),
                            track.optString("title", null),
                            track.optString("description", null),
                            track.optString("type", null)));
                }
                // Unlike the optional fields, the timestamp is required, so a file without it
                // fails as "Not a playlist".
                timestamp = json.getLong("timestamp");
                playlist = new Playlist(json.optString("id", null),
                        json.optString("title", null), json.optString("source", null),
                        json.optString("cover", null), json.optString("group", null),
                        json.optString("notes", null), tracks);

            } catch (IOException | JSONException e) {
                // A cancel that arrives during the read keeps CANCELLED, so the caller can tell a
                // cancellation from a failure.
                if(!isCancelled()) {
                    state = LoadState.FAILED;
                }
                // A missing file stays a FileNotFoundException, which the service tells apart.
                throw e instanceof IOException ? (IOException) e
                        : new IOException("Not a playlist: " + filename, e);
            }

            // A cancel that lands after parsing still keeps CANCELLED, even though playlist was
            // already replaced.
            if(!isCancelled()) {
                state = LoadState.FINISHED;
            }
        }

        public void save(Context context, String filename) throws IOException {

            try {
                JSONArray tracks = new JSONArray();

                // Throws NullPointerException if no playlist was loaded or passed in.
                for(Track track : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("type", track.type));
                }
                // Records the save time in the loader too, so the caller can read the same value
                // that went into the file.
                timestamp = System.currentTimeMillis();
                // put with a null value leaves that key out, and load's optString fallback then
                // reads it back as null.
                String json = new JSONObject()
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("source", playlist.source)
                        .put("cover", playlist.cover)
                        .put("group", playlist.group)
                        .put("notes", playlist.notes)
                        .put("timestamp", timestamp)
                        .put("tracks", tracks)
                        .toString();

                // MODE_PRIVATE replaces any earlier content of the file, and the stream is closed
                // even if the write fails.
                try (FileOutputStream out = context.openFileOutput(filename,
                        Context.MODE_PRIVATE)) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                // Wrapped so that callers handle one exception type for every failed save.
                throw new IOException("Cannot write playlist: " + filename, e);
            }
        }
    }

    /**
     * Builds a new playlist from track resources.
     */
    public static class PlaylistExpander {

        /**
         * There is no failed state, because adding tracks in memory throws nothing it catches.
         */
        public enum ExpandState { PENDING, RUNNING, FINISHED, CANCELLED }

        // Set to CANCELLED from the main thread while tracks are added on the worker thread.
        public volatile ExpandState state = ExpandState.PENDING;
        /**
         * These can be set freely until build, which reads them only at that moment.
         */
        public String source;
        public String cover;
        public String group;
        public String notes;
        private final String id;
        private final String title;
        /**
         * Grows across repeated addTracks calls, and build hands out only copies.
         */
        private final List<Track> tracks = new ArrayList<Track>();

        public PlaylistExpander(String id, String title) {

            this.id = id;
            this.title = title;
        }

        public void cancel() {

            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {

            return state == ExpandState.CANCELLED;
        }

        /**
         * Adds one track per file, with the title, description and type at the same index.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles,
                                          String[] descriptions, String[] trackTypes) {

            // Once cancelled, further calls add nothing and still return this, so chained calls
            // stay valid.
            if(isCancelled()) {
                return this;
            }
            state = ExpandState.RUNNING;

            // Indexes all four arrays by files.length, so the other arrays must be at least as
            // long, or this throws ArrayIndexOutOfBoundsException. A cancel between two tracks
            // stops the loop with the earlier tracks kept.
            for(int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if(!isCancelled()) {
                state = ExpandState.FINISHED;
            }
            return this;
        }

        public Playlist build() {

            // Copying the list means later addTracks calls do not change playlists built earlier.
            // For example, a build after two tracks keeps two tracks even if a third is added
            // afterwards.
            return new Playlist(id, title, source, cover, group, notes,
                    new ArrayList<Track>(tracks));
        }
    }
}
