/*
 * Models a playlist as six header strings plus four parallel arrays, where index i of files,
 * titles, descriptions and trackTypes together describe track i. PlaylistBuilder gathers tracks in
 * lists and copies them into arrays on build. PlaylistLoader keeps a playlist as one JSON object
 * in an app-private file: readFile parses it, buildPlaylist turns the parsed JSON into a Playlist,
 * and writeFile serializes the playlist the loader was built with. PlaylistExpander seeds a
 * builder with its own tracks ahead of the caller's, and that builder marks the expander DONE when
 * built. Loader and expander both track progress in a LoadState in which CANCELLED, once set, is
 * never replaced.
 */
package com.pridarex.blackpink.songlyrics;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A playlist: its description and its tracks as parallel arrays.
 */
public class Playlist {
    final String playlistId;
    final String name;
    final String title;
    final String subtitle;
    final String description;
    final String footer;
    /**
     * The four arrays always have equal length, since addTrack appends to all four lists together;
     * writeFile relies on this when it indexes every array by files.length.
     */
    final String[] files;
    final String[] titles;
    final String[] descriptions;
    final String[] trackTypes;

    private Playlist(PlaylistBuilder builder) {
        playlistId = builder.playlistId;
        name = builder.name;
        title = builder.title;
        subtitle = builder.subtitle;
        description = builder.description;
        footer = builder.footer;
        // toArray makes new arrays, so tracks added to the builder after build never reach an
        // already built playlist.
        files = builder.files.toArray(new String[0]);
        titles = builder.titles.toArray(new String[0]);
        descriptions = builder.descriptions.toArray(new String[0]);
        trackTypes = builder.trackTypes.toArray(new String[0]);
    }

    public static class PlaylistBuilder {
        private final String playlistId;
        private final String name;
        private final String title;
        private final String subtitle;
        private final String description;
        private final String footer;
        private final List<String> files = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();
        private final List<String> descriptions = new ArrayList<>();
        private final List<String> trackTypes = new ArrayList<>();
        // The expander whose playlist this is, done once it is built.
        private PlaylistExpander expander;

        public PlaylistBuilder(String playlistId, String name, String title, String subtitle,
                               String description, String footer) {
            this.playlistId = playlistId;
            this.name = name;
            this.title = title;
            this.subtitle = subtitle;
            this.description = description;
            this.footer = footer;
        }

        public PlaylistBuilder addTrack(String file, String title, String description, String trackType) {
            files.add(file);
            titles.add(title);
            descriptions.add(description);
            trackTypes.add(trackType);
            return this;
        }

        /** Adds one track for each entry of the parallel arrays; null adds none. */
        private void addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only files is checked for null; the other three arrays must then be non-null and at
            // least as long as files.
            for (int i = 0; files != null && i < files.length; i++) {
                addTrack(files[i], titles[i], descriptions[i], trackTypes[i]);
            }
        }

        public Playlist build() {
            Playlist playlist = new Playlist(this);
            // Only builders from PlaylistExpander.createPlaylist carry an expander; building moves
            // it to DONE unless it was cancelled.
            if (expander != null) {
                expander.setState(PlaylistLoader.LoadState.DONE);
            }
            return playlist;
        }
    }

    /**
     * Reads a playlist from the app's private file (new PlaylistLoader()) or writes one to it
     * (new PlaylistLoader(playlist)), as JSON.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, READING, EXPANDING, BUILDING, DONE, FAILED, CANCELLED }

        /**
         * volatile makes a state written on the loading thread visible to another thread polling
         * isReading and its siblings.
         */
        public volatile LoadState state = LoadState.PENDING;
        // When the playlist read was written.
        long lastModified;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        // A cancel stands: no later step replaces it.
        private void setState(LoadState newState) {
            if (state != LoadState.CANCELLED) state = newState;
        }

        public boolean isReading() {
            return state == LoadState.READING;
        }

        public boolean isBuilding() {
            return state == LoadState.BUILDING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        /** FileNotFoundException when there is no such file, IOException when it can't be read. */
        public void readFile(Context context, String fileName) throws IOException {
            setState(LoadState.READING);
            // lastModified is recorded only after the JSON parses, so a failed read leaves the
            // previous value in place.
            File file = context.getFileStreamPath(fileName);
            try (InputStream in = context.openFileInput(fileName)) {
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                // An empty file yields "", which JSONObject rejects, so it ends as FAILED like any
                // malformed content.
                json = new JSONObject(scanner.hasNext() ? scanner.next() : "");
                lastModified = file.lastModified();
                setState(LoadState.BUILDING);
            } catch (JSONException e) {
                // A parse error is rethrown as an IOException carrying the file name, so callers
                // catch one exception type for any unreadable file.
                setState(LoadState.FAILED);
                throw new IOException(fileName + ": " + e.getMessage());
            }
        }

        /**
         * Must follow a successful readFile, which sets json. Missing header keys become empty
         * strings through optString, and a missing tracks array gives a playlist with no tracks.
         */
        public Playlist buildPlaylist(Context context) {
            setState(LoadState.BUILDING);
            PlaylistBuilder builder = new PlaylistBuilder(json.optString("playlistId"), json.optString("name"),
                    json.optString("title"), json.optString("subtitle"), json.optString("description"),
                    json.optString("footer"));
            JSONArray tracks = json.optJSONArray("tracks");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                builder.addTrack(track.optString("file"), track.optString("title"),
                        track.optString("description"), track.optString("trackType"));
            }
            setState(LoadState.DONE);
            return builder.build();
        }

        /**
         * Needs a loader constructed with a playlist. The whole JSON is built before the file is
         * opened, so a JSONException leaves any existing file untouched; MODE_PRIVATE output
         * replaces the file's old content.
         */
        public void writeFile(Context context, String fileName) throws IOException {
            JSONObject json = new JSONObject();
            JSONArray tracks = new JSONArray();
            try {
                json.put("playlistId", playlist.playlistId).put("name", playlist.name)
                        .put("title", playlist.title).put("subtitle", playlist.subtitle)
                        .put("description", playlist.description).put("footer", playlist.footer)
                        .put("tracks", tracks);
                for (int i = 0; i < playlist.files.length; i++) {
                    tracks.put(new JSONObject().put("file", playlist.files[i]).put("title", playlist.titles[i])
                            .put("description", playlist.descriptions[i]).put("trackType", playlist.trackTypes[i]));
                }
            } catch (JSONException e) {
                throw new IOException(fileName + ": " + e.getMessage());
            }
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes("UTF-8"));
            }
        }
    }

    /**
     * Makes a playlist from the seeded tracks (files, titles, descriptions, trackTypes) followed by
     * the tracks given to createPlaylist.
     */
    public static class PlaylistExpander {
        private final String playlistId;
        String name;
        String title;
        String description;
        String extras;
        /**
         * Seeded tracks, package-visible so they can be filled in before createPlaylist; leaving
         * files null seeds none.
         */
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        // A cancel stands: no later step replaces it.
        private void setState(PlaylistLoader.LoadState newState) {
            if (state != PlaylistLoader.LoadState.CANCELLED) state = newState;
        }

        /**
         * Example: with two seeded files and three passed, the builder holds five tracks, the
         * seeded ones at positions 0 and 1. The state goes EXPANDING then BUILDING, and the
         * caller's build() sets DONE.
         */
        public PlaylistBuilder createPlaylist(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            setState(PlaylistLoader.LoadState.EXPANDING);
            // name, title, description and extras are read now, so they must be set before this
            // call; extras becomes the footer, and the subtitle is always empty.
            PlaylistBuilder builder = new PlaylistBuilder(playlistId, name, title, "", description, extras);
            builder.expander = this;
            builder.addTracks(this.files, this.titles, this.descriptions, this.trackTypes);
            builder.addTracks(files, titles, descriptions, trackTypes);
            setState(PlaylistLoader.LoadState.BUILDING);
            return builder;
        }

        public void cancel() {
            // Assigned directly rather than through setState, so a cancel always takes effect;
            // afterwards setState ignores every later step, including the DONE from build().
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isExpanding() {
            return state == PlaylistLoader.LoadState.EXPANDING;
        }

        public boolean isBuilding() {
            return state == PlaylistLoader.LoadState.BUILDING;
        }
    }
}
