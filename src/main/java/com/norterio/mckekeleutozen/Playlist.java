package com.norterio.mckekeleutozen;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current track and its play order (list order, or a shuffled
 * order when shuffleMode is SHUFFLE). Built by a screen from its resource arrays, or by its playlist
 * manager, which expands remote lists, saves and loads it.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user asked for the next track. TRACK_COMPLETED: the player finished one. */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    public enum PlaylistSource { AUTOMATIC }

    public String id;
    public String name;
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /** The shuffled order: a permutation of the list positions. */
    private final List<Integer> order = new ArrayList<>();
    private int currentIndex = -1;

    /** True if one of the entries is a remote list that the playlist manager must expand. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called by the screens before they compare playlists; there is nothing to check. */
    public static void validate() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at a list position, null for an invalid one. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** The current track's list position, -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index >= 0 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Moves to the previous track in play order, from the first to the last; -1 if empty. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        int at = playPosition(currentIndex);
        currentIndex = playOrder(at <= 0 ? items.size() - 1 : at - 1);
        return currentIndex;
    }

    /**
     * Moves to the next track in play order. MANUAL always moves, from the last to the first. When a
     * track completed, ONE_TRACK stays on it, ALL_TRACKS goes on from the last to the first and OFF
     * ends after the last: it returns -1 and leaves the current track as it is.
     */
    public int advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
            return currentIndex;
        }
        int at = playPosition(currentIndex);
        if (at == items.size() - 1) {
            if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            at = -1;
        }
        currentIndex = playOrder(at + 1);
        return currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).sameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (the same id), also when it was reloaded or expanded since. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same id, the same tracks in the same list order and the same current track. */
    public boolean isEqualTo(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        return isSameAs(playlist) && uris(false).equals(playlist.uris(false)) && currentIndex == playlist.currentIndex;
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        return this == other || other != null && uris(true).equals(other.uris(true));
    }

    /** Makes a new random play order; the list positions and the current track stay. */
    public void shuffle() {
        Collections.shuffle(order);
    }

    private List<String> uris(boolean playOrder) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            uris.add(items.get(playOrder ? playOrder(i) : i).uri);
        }
        return uris;
    }

    /** The list position played at a place in play order. */
    private int playOrder(int at) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(at) : at;
    }

    /** The place in play order of a list position, -1 for none. */
    private int playPosition(int index) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    private void add(AudioItem item) {
        order.add(items.size());
        items.add(item);
    }

    /**
     * Builds a playlist: a screen adds the tracks of its resource arrays; a playlist manager expands
     * them on its worker thread, fetching the remote lists. cancel() may come from the main thread.
     */
    public static class PlaylistExpander {

        public String id;
        public String folder;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean failed;
        private volatile boolean cancelled;

        /** A screen's builder (addTracks takes the context it reads from). */
        public PlaylistExpander(Context context) {
        }

        /** A playlist manager's expander of the playlist with this id and name. */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one track for each entry of the four parallel arrays; no entry is fetched. */
        public PlaylistExpander addTracks(Context context, int filesArrayRes, int titlesArrayRes,
                                          int descriptionsArrayRes, int typesArrayRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesArrayRes);
            String[] titles = res.getStringArray(titlesArrayRes);
            String[] descriptions = res.getStringArray(descriptionsArrayRes);
            String[] types = res.getStringArray(typesArrayRes);
            for (int i = 0; i < files.length; i++) {
                tracks.add(track(files, titles, descriptions, types, i));
            }
            return this;
        }

        /**
         * Adds the entries of the four parallel arrays, each remote list (a PLAYLIST entry) as the
         * tracks it names. Stops when cancelled; a list that can't be read marks this expander failed.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                AudioItem entry = track(files, titles, descriptions, types, i);
                if (entry.type != AudioItem.TrackType.PLAYLIST) {
                    tracks.add(entry);
                    continue;
                }
                try {
                    fetch(entry.uri);
                } catch (IOException e) {
                    e.printStackTrace();
                    failed = true;
                }
            }
            return this;
        }

        /** Adds the tracks of a remote M3U list: one URL a line, '#' lines are comments. */
        private void fetch(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (line.length() > 0 && !line.startsWith("#")) {
                        tracks.add(new AudioItem(line, line.substring(line.lastIndexOf('/') + 1), "", AudioItem.TrackType.AUDIO));
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            return new AudioItem(files[i], i < titles.length ? titles[i] : "",
                i < descriptions.length ? descriptions[i] : "",
                AudioItem.TrackType.fromString(i < types.length ? types[i] : ""));
        }

        /** The playlist, or null if the expansion failed or was cancelled. */
        public Playlist build() {
            try {
                if (failed || cancelled) {
                    return null;
                }
                Playlist playlist = new Playlist();
                playlist.id = id;
                playlist.name = name;
                playlist.folder = folder;
                playlist.source = source;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                for (AudioItem track : tracks) {
                    playlist.add(track);
                }
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
                return playlist;
            } finally {
                finished = true;
            }
        }

        /** Not started expanding yet. */
        public boolean isPending() {
            return !started;
        }

        /** Expanding or building. */
        public boolean isRunning() {
            return started && !finished;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's storage with the time it was saved, and loads it
     * back. Runs on a manager's worker thread; the manager may set state to CANCELLED from the main
     * thread, which no later state replaces.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in ms since the epoch. */
        public volatile long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file: FileNotFoundException if there is none, IOException if it can't be read or
         * parsed. A file without tracks leaves the loader FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                JSONObject json = new JSONObject(read(context.openFileInput(filename)));
                if (!json.has("tracks")) {
                    setState(LoaderState.FAILED);
                    return;
                }
                Playlist loaded = new Playlist();
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", null);
                loaded.source = PlaylistSource.valueOf(json.getString("source"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    loaded.items.add(item);
                }
                JSONArray order = json.getJSONArray("order");
                for (int i = 0; i < order.length(); i++) {
                    loaded.order.add(order.getInt(i));
                }
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                setState(LoaderState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            } finally {
                if (state == LoaderState.RUNNING) {
                    setState(LoaderState.FAILED);
                }
            }
        }

        /** The playlist that load() read, or null. */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist given to the constructor and the time of saving. */
        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("source", playlist.source.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                json.put("order", new JSONArray(playlist.order));
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.type.name());
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                timestamp = now;
                setState(LoaderState.FINISHED);
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (state == LoaderState.RUNNING) {
                    setState(LoaderState.FAILED);
                }
            }
        }

        private static String read(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        /** Any state but after CANCELLED. */
        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
