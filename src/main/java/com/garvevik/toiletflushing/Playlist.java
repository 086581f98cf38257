/*
 * Holds an ordered list of AudioItems with a current index and play modes, and works out next and
 * previous indices for AudioService from the repeat mode. Builder assembles a playlist from
 * parallel string arrays and, for resource origin, points it at the "audio" asset folder.
 * PlaylistLoader saves and reads a playlist as JSON in app-private files, while PlaylistExpander
 * builds one from resource arrays through Builder. Both report progress in a volatile state field,
 * which another thread may set to CANCELLED so that a finished result is discarded. The public
 * constructor copies the loader's playlist into new collections.
 */
package com.garvevik.toiletflushing;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * An ordered list of sounds with a current index and the play modes. Playlists built from the
 * resource arrays play assets from the "audio" folder.
 */
public class Playlist {
    /**
     * AudioService prefixes asset item paths with this folder.
     */
    static final String RESOURCES_AUDIO_FOLDER = "audio";

    /**
     * isSameAs compares playlists by this id alone, and AudioService uses it to recognise a
     * renewed copy.
     */
    public String id;
    public String name;
    public String title;
    public String description;
    public long datetime;
    public String audioFolder;
    public Ordering ordering = Ordering.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public Map<String, String> extras = new HashMap<>();
    public List<AudioItem> items = new ArrayList<>();
    public String ownerClassName;
    // Playback position in milliseconds of the current item.
    public int position;
    /**
     * -1 means no current item. setCurrentIndex, next and previous only store -1 or an index
     * inside items at that moment.
     */
    private int currentIndex = -1;

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum Ordering { MANUAL }

    /**
     * Only COMPLETED lets ONE_TRACK repeat an item; a MANUAL next always tries to move.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Used by Builder and PlaylistLoader, which fill in the fields themselves.
     */
    Playlist() {
    }

    /** The playlist that the loader read. */
    public Playlist(PlaylistLoader loader, Context context) {
        // The copy gets its own extras map and items list, but shares the AudioItem objects with
        // the loader's playlist.
        this.copyFrom(loader.playlist);
    }

    private void copyFrom(Playlist other) {
        this.id = other.id;
        this.name = other.name;
        this.title = other.title;
        this.description = other.description;
        this.datetime = other.datetime;
        this.audioFolder = other.audioFolder;
        this.ordering = other.ordering;
        this.shuffleMode = other.shuffleMode;
        this.repeatMode = other.repeatMode;
        this.extras = new HashMap<>(other.extras);
        this.items = new ArrayList<>(other.items);
        this.ownerClassName = other.ownerClassName;
        this.position = other.position;
        // The index is copied as it is; load already checked it against the loaded items.
        this.currentIndex = other.currentIndex;
    }

    /** Playlists hold no shared state to set up; kept for the callers that ask before comparing. */
    public static void initialize() {
    }

    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        return this.items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.items.size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when no item is current. For this reason AudioService
        // tests index == -1 separately.
        return index != -1 && index == this.currentIndex;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Example: in a 5-item list, 5 or -3 store -1 rather than being clamped.
        this.currentIndex = this.isValidIndex(index) ? index : -1;
    }

    public AudioItem getItem(int index) {
        return this.isValidIndex(index) ? this.items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return this.getItem(this.currentIndex);
    }

    public String getItemKey(int index) {
        AudioItem item = this.getItem(index);
        // The item's uri serves as its key, and null comes back for an index out of range.
        return item != null ? item.uri : null;
    }

    public boolean isSameAs(Playlist other) {
        // Two playlists whose ids are both null count as the same.
        return other != null && ObjectUtils.equal(this.id, other.id);
    }

    /**
     * Moves to the next item. A completed item is repeated in ONE_TRACK mode; past the last item
     * ALL_TRACKS wraps to the first, otherwise the index stays and false is returned.
     */
    public boolean next(AdvanceReason reason) {
        if (this.items.isEmpty()) {
            return false;
        }
        // The index stays unchanged and true is returned, so the caller plays the same item again.
        // With no current item, the normal advance below applies.
        if (reason == AdvanceReason.COMPLETED && this.repeatMode == RepeatMode.ONE_TRACK && this.currentIndex != -1) {
            return true;
        }
        // Example with 3 items: from index 2, ALL_TRACKS moves to 0 and OFF returns false with 2
        // kept. From -1, the first item (0) becomes current.
        if (this.currentIndex + 1 < this.items.size()) {
            this.currentIndex++;
        } else if (this.repeatMode == RepeatMode.ALL_TRACKS) {
            this.currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /** Moves to the previous item; before the first ALL_TRACKS wraps to the last. */
    public boolean previous() {
        if (this.items.isEmpty()) {
            return false;
        }
        // previous ignores ONE_TRACK. Example with 3 items: from 0, ALL_TRACKS moves to 2 and OFF
        // returns false. From -1, ALL_TRACKS also moves to 2, while other modes move to 0.
        if (this.currentIndex > 0) {
            this.currentIndex--;
        } else if (this.repeatMode == RepeatMode.ALL_TRACKS) {
            this.currentIndex = this.items.size() - 1;
        } else if (this.currentIndex == -1) {
            this.currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    public static class Builder {
        public String id;
        public String name;
        public String title;
        public String description;
        public String audioFolder;
        public Ordering ordering = Ordering.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public Origin origin;
        private final List<AudioItem> items = new ArrayList<>();

        public enum Origin { RESOURCES }

        /**
         * The context is not stored; PlaylistExpander passes null.
         */
        public Builder(Context context) {
        }

        /** Adds one item per file; the other arrays line up with it index by index. */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // titles, descriptions and types must each be at least as long as files, or an
            // ArrayIndexOutOfBoundsException is thrown. Longer arrays have their extra entries
            // ignored.
            for (int index = 0; index < files.length; index++) {
                AudioItem item = new AudioItem(files[index], titles[index], AudioItem.Type.fromName(types[index]));
                item.description = descriptions[index];
                this.items.add(item);
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = this.id;
            playlist.name = this.name;
            playlist.title = this.title;
            playlist.description = this.description;
            // The build time is used here; PlaylistExpander overwrites it with its own value.
            playlist.datetime = System.currentTimeMillis();
            // RESOURCES origin replaces any audioFolder set on the builder.
            playlist.audioFolder = this.origin == Origin.RESOURCES ? RESOURCES_AUDIO_FOLDER : this.audioFolder;
            playlist.ordering = this.ordering;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            playlist.ownerClassName = this.ownerClassName;
            // Building twice gives two playlists with separate lists but the same AudioItem
            // objects.
            playlist.items.addAll(this.items);
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files. load() throws FileNotFoundException
     * when the file is absent, and IOException when it holds no playlist.
     */
    public static class PlaylistLoader {
        public enum State { PREPARED, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile so that a state set on another thread, such as CANCELLED, is seen by a running
         * load.
         */
        public volatile State state = State.PREPARED;
        public long savedTimeMillis;
        Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        public void load(Context context, String filename) throws IOException {
            // A cancelled loader stays CANCELLED; the file is still read, but the result is not
            // kept.
            if (!this.isCancelled()) {
                this.state = State.LOADING;
            }
            try (InputStream in = context.openFileInput(filename)) {
                // The "\\A" delimiter reads the whole stream as a single token. An empty file
                // gives "", which JSONObject rejects, so it ends as the "Not a playlist"
                // IOException.
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                JSONObject json = new JSONObject(scanner.hasNext() ? scanner.next() : "");
                Playlist loaded = new Playlist();
                // Fields that were null when saved are absent from the file, because
                // JSONObject.put with a null value stores nothing; optString's null fallback
                // restores them.
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.datetime = json.optLong("datetime");
                loaded.audioFolder = json.optString("audioFolder", null);
                // These three are required: a missing key makes getString throw JSONException, and
                // an unknown name makes valueOf throw IllegalArgumentException. Both are turned
                // into IOException below.
                loaded.ordering = Ordering.valueOf(json.getString("ordering"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.ownerClassName = json.optString("ownerClassName", null);
                loaded.position = json.optInt("position");
                JSONObject extras = json.getJSONObject("extras");
                for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    loaded.extras.put(key, extras.getString(key));
                }
                JSONArray items = json.getJSONArray("items");
                // Reading of items stops as soon as the loader is cancelled.
                for (int index = 0; index < items.length() && !this.isCancelled(); index++) {
                    JSONObject entry = items.getJSONObject(index);
                    AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                            AudioItem.Type.valueOf(entry.getString("type")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    item.description = entry.optString("description", null);
                    loaded.items.add(item);
                }
                // The index is checked against the items just read; a missing or out-of-range
                // value gives -1.
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                // Required. It is recorded on the loader even when the load has been cancelled.
                this.savedTimeMillis = json.getLong("savedTimeMillis");
                // After a cancel, the previous playlist and the CANCELLED state are left as they
                // are.
                if (!this.isCancelled()) {
                    this.playlist = loaded;
                    this.state = State.LOADED;
                }
            } catch (FileNotFoundException e) {
                this.state = State.FAILED;
                // Rethrown unchanged so that callers can tell a missing file apart from a corrupt
                // one.
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                this.state = State.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Saving also overwrites a CANCELLED state.
            this.state = State.SAVING;
            Playlist source = this.playlist;
            try {
                JSONObject json = new JSONObject();
                // The time recorded on the loader is the same one written to the file.
                this.savedTimeMillis = System.currentTimeMillis();
                json.put("savedTimeMillis", this.savedTimeMillis);
                json.put("id", source.id);
                json.put("name", source.name);
                json.put("title", source.title);
                json.put("description", source.description);
                json.put("datetime", source.datetime);
                json.put("audioFolder", source.audioFolder);
                json.put("ordering", source.ordering.name());
                json.put("shuffleMode", source.shuffleMode.name());
                json.put("repeatMode", source.repeatMode.name());
                json.put("ownerClassName", source.ownerClassName);
                json.put("position", source.position);
                // The raw index is written; load checks it again when reading.
                json.put("currentIndex", source.currentIndex);
                json.put("extras", new JSONObject(source.extras));
                JSONArray items = new JSONArray();
                for (AudioItem item : source.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("description", item.description)
                            .put("type", item.type.name()));
                }
                json.put("items", items);
                // MODE_PRIVATE replaces any existing file with this name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                this.state = State.SAVED;
            } catch (JSONException e) {
                this.state = State.FAILED;
                // Wrapped so that callers handle a single exception type for save.
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the four track arrays of the resources. cancel() may be called from
     * another thread; the items read so far are then dropped.
     */
    public static class PlaylistExpander {
        public enum State { PREPARED, EXPANDING, EXPANDED, CANCELLED }

        public volatile State state = State.PREPARED;
        /**
         * The caller sets these fields before expand, which copies them into the builder and the
         * built playlist.
         */
        public long playlistDatetime;
        public String playlistTitle;
        public String playlistName;
        public String playlistDescription;
        private final String playlistId;
        private Playlist playlist;

        public PlaylistExpander(String playlistId, List<AudioItem> items) {
            this.playlistId = playlistId;
        }

        public boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        public void cancel() {
            this.state = State.CANCELLED;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel made before expand keeps CANCELLED; the playlist is still built but not
            // kept.
            if (!this.isCancelled()) {
                this.state = State.EXPANDING;
            }
            Builder builder = new Builder(null);
            builder.id = this.playlistId;
            builder.name = this.playlistName;
            builder.title = this.playlistTitle;
            builder.description = this.playlistDescription;
            builder.origin = Builder.Origin.RESOURCES;
            builder.addTracks(files, titles, descriptions, types);
            Playlist expanded = builder.build();
            // Replaces the build time that Builder.build set.
            expanded.datetime = this.playlistDatetime;
            // A cancel made while building drops the result, so getPlaylist keeps its earlier
            // value, null on a new expander.
            if (!this.isCancelled()) {
                this.playlist = expanded;
                this.state = State.EXPANDED;
            }
            // Returning the expander allows chaining, such as expand(...).getPlaylist().
            return this;
        }

        public Playlist getPlaylist() {
            return this.playlist;
        }
    }
}
