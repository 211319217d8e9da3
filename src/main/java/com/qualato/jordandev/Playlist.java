/*
 * Holds a playlist whose field references are final; instances come only from a PlaylistLoader or
 * from PlaylistExpander.build. PlaylistLoader moves the fields between a JSON text file and memory
 * in both directions, and PlaylistExpander appends tracks to a copied track list. Both keep a
 * volatile state that another thread may set to CANCELLED, which their loops test between chunks
 * or tracks, keeping what they already had. A Playlist shares its track list by reference with the
 * loader it came from.
 */
package com.qualato.jordandev;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and tracks. It is stored as JSON text in the app's private file of
 * the playlist's name, together with the time it was saved.
 */
public class Playlist
{
    public final String id;
    public final String title;
    public final String description;
    public final String author;
    public final String artwork;
    public final List<Track> tracks;

    /**
     * Copies the loader's fields as they stand; before a load they are null and tracks is empty.
     */
    public Playlist(PlaylistLoader loader, Context context)
    {
        this(loader.id, loader.title, loader.description, loader.author, loader.artwork, loader.tracks);
    }

    private Playlist(String id, String title, String description, String author, String artwork, List<Track> tracks)
    {
        this.id = id;
        this.title = title;
        this.description = description;
        this.author = author;
        this.artwork = artwork;
        this.tracks = tracks;
    }

    public static class Track
    {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type)
        {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Reads a playlist from its file, or writes one to it. state may be set to CANCELLED from
     * another thread; a running load checks it between tracks.
     */
    public static class PlaylistLoader
    {
        public enum LoadState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        public volatile LoadState state = LoadState.PENDING;
        public long timestamp;
        private String id;
        private String title;
        private String description;
        private String author;
        private String artwork;
        private List<Track> tracks = new ArrayList<Track>();

        public PlaylistLoader()
        {
        }

        /**
         * Takes the playlist's own track list, not a copy; save only reads it.
         */
        public PlaylistLoader(Playlist playlist)
        {
            id = playlist.id;
            title = playlist.title;
            description = playlist.description;
            author = playlist.author;
            artwork = playlist.artwork;
            tracks = playlist.tracks;
        }

        public boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException for one that is not
         * UTF-8 text; text that is not a playlist leaves the state FAILED.
         */
        public void load(Context context, String filename) throws IOException
        {
            // Only PENDING becomes RUNNING. A loader already CANCELLED stays so and stops after
            // its first read.
            if (state == LoadState.PENDING)
                state = LoadState.RUNNING;

            // A decoder from newDecoder reports malformed input rather than replacing it, so bad
            // bytes raise a CharacterCodingException, which is an IOException.
            Reader reader = new InputStreamReader(context.openFileInput(filename), Charset.forName("UTF-8").newDecoder());
            StringBuilder text = new StringBuilder();
            try {
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) > 0 && !isCancelled())
                    text.append(buffer, 0, count);
            } finally {
                reader.close();
            }
            // Returns with no field changed and the state left CANCELLED.
            if (isCancelled())
                return;

            try {
                JSONObject json = new JSONObject(text.toString());
                // tracks, id and timestamp are required; a missing or wrongly typed one throws
                // JSONException and gives FAILED, keeping fields already assigned. optString with
                // a null fallback leaves absent optional fields null.
                JSONArray list = json.getJSONArray("tracks");

                id = json.getString("id");
                title = json.optString("title", null);
                description = json.optString("description", null);
                author = json.optString("author", null);
                artwork = json.optString("artwork", null);
                timestamp = json.getLong("timestamp");
                tracks = new ArrayList<Track>();
                for (int i = 0; i < list.length() && !isCancelled(); i++) {
                    JSONObject track = list.getJSONObject(i);
                    tracks.add(new Track(track.getString("file"), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
            } catch (JSONException e) {
                state = LoadState.FAILED;
            }

            if (state == LoadState.RUNNING)
                state = LoadState.FINISHED;
        }

        public void save(Context context, String filename) throws IOException
        {
            String text;

            // Set before the text is built, so a later load measures the age from this save.
            // Example: loaded 25 hours later under the 24-hour default, it is STALE.
            timestamp = System.currentTimeMillis();
            try {
                JSONArray list = new JSONArray();
                for (Track track : tracks)
                    list.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                // JSONObject.put with a null value removes the key, so null fields are left out. A
                // null id, or a track with a null file, makes a later load of this file FAILED.
                text = new JSONObject().put("id", id).put("title", title).put("description", description)
                        .put("author", author).put("artwork", artwork).put("timestamp", timestamp)
                        .put("tracks", list).toString();
            } catch (JSONException e) {
                throw new IOException(e.getMessage());
            }

            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // Becomes FINISHED whatever the state was, CANCELLED included; if writing throws, the
            // state is unchanged.
            state = LoadState.FINISHED;
        }
    }

    /**
     * Builds a new playlist from an id, its tracks and the tracks added to them. cancel() may be
     * called from another thread; adding stops at the next track.
     */
    public static class PlaylistExpander
    {
        public enum ExpandState { PENDING, RUNNING, FINISHED, CANCELLED }

        public volatile ExpandState state = ExpandState.PENDING;
        public String title;
        public String description;
        public String author;
        public String artwork;
        private final String id;
        private final List<Track> tracks;

        public PlaylistExpander(String id, List<Track> tracks)
        {
            this.id = id;
            // Copied, so added tracks never reach the source playlist's list.
            this.tracks = new ArrayList<Track>(tracks);
        }

        public void cancel()
        {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == ExpandState.CANCELLED;
        }

        /**
         * The four arrays are read at the same index, so each must be at least as long as files.
         * Example: files of 3 with titles of 2 throws ArrayIndexOutOfBoundsException at i = 2,
         * after two tracks were added.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            if (state == ExpandState.PENDING)
                state = ExpandState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++)
                tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            return this;
        }

        /**
         * Builds in any state, cancelled included, and passes its own list rather than a copy, so
         * a later addTracks also changes the built playlist.
         */
        public Playlist build()
        {
            if (state == ExpandState.RUNNING)
                state = ExpandState.FINISHED;
            return new Playlist(id, title, description, author, artwork, tracks);
        }
    }
}
