/*
 * Holds a playlist's fields with a read-only view of its tracks, plus two helpers that produce
 * one: PlaylistBuilder assembles it from parallel arrays, and PlaylistStore writes it as one JSON
 * object to a private app file and reads it back. Reading takes two calls in order: load() parses
 * the file and keeps the JSON and its timestamp, then createPlaylist() turns that kept JSON into a
 * Playlist, so it needs a load() that succeeded first. Both helpers track progress in a volatile
 * StoreState that another thread can set to CANCELLED to cut the work short.
 */
package com.TelriRia.Baniissa;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

/**
 * A playlist and its tracks.
 */
public class Playlist {
    public final String id;
    public final String name;
    public final String description;
    public final String category;
    public final String author;
    public final String artwork;
    public final List<AudioItem> tracks;

    Playlist(String id, String name, String description, String category, String author,
             String artwork, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.category = category;
        this.author = author;
        this.artwork = artwork;
        // Wraps the given list in a read-only view; build() passes a fresh copy, so a later
        // setTracks on the builder does not reach a playlist already built.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Stores one playlist as JSON in a file of the app's private files.
     */
    public static class PlaylistStore {

        /**
         * PENDING before work starts, RUNNING during it, DONE on success, STOPPED after a JSON or
         * read error in the store; CANCELLED is only ever set from outside and makes load() return
         * at once.
         */
        public enum StoreState { PENDING, RUNNING, DONE, STOPPED, CANCELLED }

        /**
         * Volatile so a CANCELLED written by another thread is seen by the thread running load().
         */
        public volatile StoreState state = StoreState.PENDING;
        /** When the loaded playlist was saved, in milliseconds. */
        public long timestamp;

        /**
         * Only the playlist constructor sets this, and save() reads every field and track from it.
         */
        private Playlist playlist;
        /**
         * The parsed file kept by load() for createPlaylist() to read.
         */
        private JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() { return state == StoreState.PENDING; }

        public boolean isRunning() { return state == StoreState.RUNNING; }

        public boolean isCancelled() { return state == StoreState.CANCELLED; }

        public boolean isStopped() { return state == StoreState.STOPPED; }

        /**
         * Reads the file and its timestamp; a cancelled store reads nothing.
         */
        public void load(Context cxt, String filename) throws IOException {
            // A store cancelled before it starts opens no file and keeps the state CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = StoreState.RUNNING;
            try (InputStream in = cxt.openFileInput(filename)) {
                // The \A delimiter makes the whole stream one token, so next() returns the entire
                // file; an empty file gives an empty string, which JSONObject rejects, and the
                // catch below turns that into an IOException.
                final Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                json = new JSONObject(scanner.hasNext() ? scanner.next() : "");
                // A file without a numeric timestamp fails here, so a load only succeeds when the
                // file has one.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = StoreState.STOPPED;
                throw new IOException(e);
            } catch (IOException e) {
                state = StoreState.STOPPED;
                throw e;
            }
            // A cancel that arrived during the read keeps CANCELLED instead of being overwritten
            // by DONE, even though json and timestamp are already filled in.
            if (!isCancelled()) {
                state = StoreState.DONE;
            }
        }

        /**
         * @return the playlist read by load()
         */
        public Playlist createPlaylist(Context cxt) throws IOException {
            try {
                // Each track needs file, title, description and trackType, and the playlist needs
                // id and name, or getString throws; the other playlist fields use optString and
                // become "" when absent.
                final JSONArray items = json.getJSONArray("tracks");
                final List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    final JSONObject t = items.getJSONObject(i);
                    tracks.add(new AudioItem(t.getString("file"), t.getString("title"),
                            t.getString("description"), t.getString("trackType")));
                }
                return new Playlist(json.getString("id"), json.getString("name"),
                        json.optString("description"), json.optString("category"),
                        json.optString("author"), json.optString("artwork"), tracks);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void save(Context cxt, String filename) throws IOException {
            state = StoreState.RUNNING;
            try (OutputStream out = cxt.openFileOutput(filename, Context.MODE_PRIVATE)) {
                final JSONArray items = new JSONArray();
                for (AudioItem t : playlist.tracks) {
                    items.put(new JSONObject().put("file", t.file).put("title", t.title)
                            .put("description", t.description).put("trackType", t.trackType));
                }
                // Writes the same keys createPlaylist() reads, plus the current time in
                // milliseconds, which a later load() puts into timestamp.
                final JSONObject pl = new JSONObject().put("id", playlist.id)
                        .put("name", playlist.name).put("description", playlist.description)
                        .put("category", playlist.category).put("author", playlist.author)
                        .put("artwork", playlist.artwork).put("tracks", items)
                        .put("timestamp", System.currentTimeMillis());
                out.write(pl.toString().getBytes(StandardCharsets.UTF_8));
                state = StoreState.DONE;
            } catch (JSONException e) {
                state = StoreState.STOPPED;
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist with the tracks given as parallel arrays.
     */
    public static class PlaylistBuilder {
        /**
         * Optional fields, assigned directly before build(); each stays null unless set.
         */
        public String description;
        public String category;
        public String author;
        public String artwork;

        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Shares the store's states; only cancel() sets CANCELLED, and neither setTracks nor
         * build() ever moves it back out.
         */
        private volatile PlaylistStore.StoreState state = PlaylistStore.StoreState.PENDING;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Replaces the track list with one item per index of files, so the other three arrays must
         * be at least as long. A cancel stops the loop part way: cancelled after two of five
         * files, two tracks remain and build() returns null.
         */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            // Leaves CANCELLED in place, so a cancel made before this call still makes build()
            // return null.
            if (!isCancelled()) {
                state = PlaylistStore.StoreState.RUNNING;
            }
            tracks.clear();
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * @return the playlist, or null once cancelled
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = PlaylistStore.StoreState.DONE;
            return new Playlist(id, name, description, category, author, artwork,
                    new ArrayList<>(tracks));
        }

        public void cancel() { state = PlaylistStore.StoreState.CANCELLED; }

        public boolean isCancelled() { return state == PlaylistStore.StoreState.CANCELLED; }

        public boolean isPending() { return state == PlaylistStore.StoreState.PENDING; }

        public boolean isRunning() { return state == PlaylistStore.StoreState.RUNNING; }
    }
}
