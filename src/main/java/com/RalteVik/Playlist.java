/*
 * Metadata moves along three paths kept in step, each over the same twelve fields: copyMetadata
 * between playlists, putMetadata into JSON and readMetadata back out. PlaylistFile reads and
 * writes a whole playlist as one UTF-8 JSON object holding savedAtMillis, id, title, the metadata
 * and a tracks array. Its volatile flags let another thread watch progress and ask for a stop.
 * PlaylistBuilder collects tracks from parallel arrays, and build copies them into a fresh
 * Playlist.
 */
package com.RalteVik;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and title, its metadata and its tracks. A stub has no tracks yet; a
 * PlaylistBuilder expands it, and a PlaylistFile saves and reads it in the app's private files.
 */
public class Playlist {
    final String id;
    final String title;
    String description;
    String author;
    String category;
    String artworkName;
    String album;
    String artist;
    String creator;
    String folder;
    String artwork;
    String version;
    String subtitle;
    String language;
    /**
     * The reference is final, but the list is filled after construction by reads and builders.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Copies references for all twelve metadata fields; id, title and tracks are left out.
     */
    private void copyMetadata(Playlist from) {
        description = from.description;
        author = from.author;
        category = from.category;
        artworkName = from.artworkName;
        album = from.album;
        artist = from.artist;
        creator = from.creator;
        folder = from.folder;
        artwork = from.artwork;
        version = from.version;
        subtitle = from.subtitle;
        language = from.language;
    }

    /**
     * org.json's put with a null value removes the key, so unset fields are simply absent from the
     * file.
     */
    private void putMetadata(JSONObject json) throws JSONException {
        json.put("description", description);
        json.put("author", author);
        json.put("category", category);
        json.put("artworkName", artworkName);
        json.put("album", album);
        json.put("artist", artist);
        json.put("creator", creator);
        json.put("folder", folder);
        json.put("artwork", artwork);
        json.put("version", version);
        json.put("subtitle", subtitle);
        json.put("language", language);
    }

    /**
     * The null default turns absent keys back into null, matching the keys putMetadata leaves out
     * for null fields.
     */
    private void readMetadata(JSONObject json) {
        description = json.optString("description", null);
        author = json.optString("author", null);
        category = json.optString("category", null);
        artworkName = json.optString("artworkName", null);
        album = json.optString("album", null);
        artist = json.optString("artist", null);
        creator = json.optString("creator", null);
        folder = json.optString("folder", null);
        artwork = json.optString("artwork", null);
        version = json.optString("version", null);
        subtitle = json.optString("subtitle", null);
        language = json.optString("language", null);
    }

    /**
     * A playlist in a private app file, as JSON with the time it was saved. A read stops between
     * tracks once stopReason is CANCELLED.
     */
    static class PlaylistFile {

        enum StopReason {
            NONE, CANCELLED
        }

        /**
         * Volatile so another thread can set CANCELLED while read loops; read checks it before
         * each track.
         */
        volatile StopReason stopReason = StopReason.NONE;
        long savedAtMillis;
        private Playlist playlist;
        /**
         * These flags are volatile so another thread can poll them while a read or write runs.
         */
        private volatile boolean loading;
        private volatile boolean saving;
        private volatile boolean failed;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isLoading() {
            return loading;
        }

        boolean isSaving() {
            return saving;
        }

        boolean isCancelled() {
            return stopReason == StopReason.CANCELLED;
        }

        boolean hasFailed() {
            return failed;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void read(Context context, String name) throws IOException {
            // failed starts true and turns false only after the playlist is assigned, so any
            // thrown exception leaves it true.
            loading = true;
            failed = true;
            try (InputStream in = context.openFileInput(name)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The whole file is read into memory in 8 KiB chunks before parsing.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // savedAtMillis, id and tracks are required, and a missing one throws a
                // JSONException that becomes an IOException below. Title and track fields are
                // optional.
                savedAtMillis = json.getLong("savedAtMillis");
                Playlist read = new Playlist(json.getString("id"), json.optString("title", null));
                read.readMetadata(json);
                JSONArray tracks = json.getJSONArray("tracks");
                // A cancel stops between tracks. The partial playlist is still assigned and failed
                // is cleared.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(track.optString("file", null),
                            track.optString("title", null), track.optString("description", null),
                            track.optString("type", null), track.optString("artist", null)));
                }
                playlist = read;
                failed = false;
            } catch (JSONException e) {
                // JSON errors are rethrown as IOException with their cause. A missing file
                // surfaces as FileNotFoundException from openFileInput.
                throw new IOException("Unreadable playlist file " + name, e);
            } finally {
                loading = false;
            }
        }

        void write(Context context, String name) throws IOException {
            saving = true;
            failed = true;
            // MODE_PRIVATE replaces any earlier content of the file.
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                // The save time is stamped before writing and is kept even if the write then
                // fails.
                savedAtMillis = System.currentTimeMillis();
                json.put("savedAtMillis", savedAtMillis);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                playlist.putMetadata(json);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", item.file).put("title", item.title)
                            .put("description", item.description).put("type", item.type)
                            .put("artist", item.artist));
                }
                json.put("tracks", tracks);
                out.write(json.toString().getBytes("UTF-8"));
                failed = false;
            } catch (JSONException e) {
                throw new IOException("Unwritable playlist " + playlist.id, e);
            } finally {
                saving = false;
            }
        }

        /** The playlist that was read. */
        Playlist buildPlaylist(Context context) {
            // Returns null for a no-argument PlaylistFile until a read reaches its end; the
            // context is not used.
            return playlist;
        }
    }

    /**
     * Expands a stub: it carries the stub's id, title and the metadata its caller copies, adds
     * the tracks from parallel arrays and builds the playlist. It is a Playlist only so that it
     * holds the same fields.
     */
    static class PlaylistBuilder extends Playlist {

        private enum State {
            PENDING, EXPANDING, FINISHED
        }

        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        PlaylistBuilder(String id, String title) {
            super(id, title);
        }

        /** Each track takes the builder's artist. */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // State becomes EXPANDING on the first call and stays there until build succeeds.
            state = State.EXPANDING;
            // titles, descriptions and trackTypes must be at least as long as files, or indexing
            // throws; e.g. three files with two titles fail at the third track.
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i],
                        artist));
            }
            return this;
        }

        /** Null once cancelled. */
        Playlist build() {
            // Returns null when cancelled, even if tracks were added.
            if (cancelled) {
                return null;
            }
            // The result is a fresh Playlist with its own track list, so later adds to the builder
            // leave it unchanged.
            Playlist built = new Playlist(id, title);
            built.copyMetadata(this);
            built.tracks.addAll(tracks);
            state = State.FINISHED;
            return built;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isExpanding() {
            return state == State.EXPANDING;
        }

        boolean isFinished() {
            return state == State.FINISHED;
        }
    }
}
