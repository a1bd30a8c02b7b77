/*
 * Holds a station's tracks with a current index, where -1 means no current track, plus shuffle and
 * repeat modes and the rules for stepping between tracks. PlaylistExpander builds a Playlist from
 * the station's resource arrays, fetching each linked .pls or .m3u file and putting the streams it
 * lists in its place; build() gives null if any fetch failed. PlaylistLoader writes a Playlist to
 * a private file as a JSON object with a save time and reads it back. Both helpers keep started
 * and running flags that another thread can poll, and each has a way to be asked to stop.
 */
package com.galravik.usanycradio;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// A station's list of tracks with its current track, shuffle and repeat modes
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum LoadMode {
        AUTOMATIC
    }

    public enum AdvanceReason {
        MANUAL
    }

    /**
     * One generator shared by all playlists, used only for shuffle steps.
     */
    private static final Random random = new Random();

    // Owner activity's class name
    public String id;
    // Assets path the playlist was built for; it carries the folder through the playlist manager
    public String name;
    // Assets sub-folder of the asset tracks
    public String folder;
    public String title;
    public String info;
    public String description;
    public String image;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 until set; setCurrentIndex does no range check, so any out-of-range value makes
     * getCurrentItem return null.
     */
    private int currentIndex = -1;

    // True when a track of the station's arrays links to a playlist file that has to be expanded over the network
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Returns on the first playlist-type entry; an empty array gives false.
        for (String type : context.getResources().getStringArray(typesArrayRes)) {
            if (AudioItem.Type.fromToken(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    // Called before a service playlist is compared with a new one; there is nothing to prepare
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null rather than an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null uri finds the first track whose uri is
     * null.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    // Steps to the next track by the shuffle and repeat modes; stays put past the end
    public void advance(AdvanceReason reason) {
        // When stepIndex gives -1, the current track stays; while shuffling with more than one
        // track it always moves.
        int index = stepIndex(1, repeatMode);
        if (index != -1) {
            currentIndex = index;
        }
    }

    // Steps to the previous track by the shuffle and repeat modes; stays put before the start
    public void previous() {
        int index = stepIndex(-1, repeatMode);
        if (index != -1) {
            currentIndex = index;
        }
    }

    // Index of the track one step (+1 or -1) from the current one: a random other track when shuffling,
    // else the neighbour, wrapping around only when repeating all tracks; -1 past an end
    int stepIndex(int step, RepeatMode repeat) {
        int count = items.size();
        if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
            // Draws from one fewer slot and skips over the current index, so a different track
            // always comes up. Example: 5 tracks, current 2: nextInt(4) gives 0 to 3, and 2 and 3
            // shift to 3 and 4, so 0, 1, 3 and 4 are equally likely. With no current track, any of
            // the 5 can come up. Repeat mode does not apply here.
            int index = random.nextInt(currentIndex < 0 ? count : count - 1);
            return currentIndex >= 0 && index >= currentIndex ? index + 1 : index;
        }
        // Example with 3 tracks: from 2, a step of +1 gives 3, which wraps to 0 under ALL_TRACKS
        // and is -1 otherwise; from 0, a step of -1 wraps to 2. ONE_TRACK is handled like OFF.
        // From no current track (-1), +1 gives the first track.
        int index = currentIndex + step;
        if (index >= 0 && index < count) {
            return index;
        }
        if (repeat == RepeatMode.ALL_TRACKS && count > 0) {
            return index < 0 ? count - 1 : 0;
        }
        return -1;
    }

    // Same playlist: same owner and the same tracks
    public boolean isSameAs(Playlist other) {
        // Titles and modes are not compared; the same uris in a different order make a different
        // playlist.
        if (other == null || !TextUtils.equals(id, other.id) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!TextUtils.equals(items.get(i).uri, other.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    // Same object
    public boolean matches(Object other) {
        // Identity only, unlike isSameAs.
        return this == other;
    }

    // Builds a playlist: on the activity side from the station's resource arrays, on the playlist manager's
    // side by expanding each track that links to a playlist file (.pls or .m3u) into the streams it lists
    public static class PlaylistExpander {

        // A "FileN=" or "TitleN=" line of a .pls file
        private static final Pattern PLS_LINE = Pattern.compile("(File|Title)\\d+=(.*)");

        public String path;
        public String ownerClassName;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title;
        public String info;
        public String description;
        public String image;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;

        /**
         * Keeps nothing from the context; the fields are set directly.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            ownerClassName = id;
            path = name;
        }

        // Adds the tracks of the station's arrays, which hold no playlist links
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            // The four arrays are read by the same index and files sets the count, so each other
            // array needs at least as many entries.
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            try {
                // After cancel(), no more tracks are taken, and those already added stay.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.fromToken(trackTypes[i]);
                    if (type == AudioItem.Type.PLAYLIST) {
                        addEntries(files[i], titles[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        // Adds the streams listed by the playlist file at url: .pls "FileN="/"TitleN=" lines,
        // or .m3u address lines, each titled by the "#EXTINF:...,title" line before it
        private void addEntries(String url, String title, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // Marks where this file's entries begin, so a Title line can only rename one of
                // them and never a track added before this file.
                int first = items.size();
                String entryTitle = title;
                for (String line = reader.readLine(); line != null && !cancelled; line = reader.readLine()) {
                    line = line.trim();
                    Matcher pls = PLS_LINE.matcher(line);
                    if (pls.matches()) {
                        if ("File".equals(pls.group(1))) {
                            // Each File line adds a stream carrying the track's own title until a
                            // Title line renames it. Example: "File1=x" then "Title1=Jazz" gives
                            // stream x titled Jazz. Title lines rename the latest entry whatever
                            // their number, and one that comes before any File line of this file
                            // is ignored.
                            items.add(new AudioItem(pls.group(2), title, description, AudioItem.Type.STREAM));
                        } else if (items.size() > first) {
                            items.get(items.size() - 1).title = pls.group(2);
                        }
                    } else if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        // Example: "#EXTINF:-1,Morning Show" makes the next address titled
                        // "Morning Show".
                        entryTitle = line.substring(line.indexOf(',') + 1);
                    } else if (!line.startsWith("#") && line.contains("://")) {
                        // Only lines that are not comments and contain "://" count as addresses,
                        // so blank and relative lines are skipped. The title is then reset, so
                        // each EXTINF names just the one address after it.
                        items.add(new AudioItem(line, entryTitle, description, AudioItem.Type.STREAM));
                        entryTitle = title;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * True until expand() first runs; isRunning is true only while it runs.
         */
        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        // The playlist, or null when a playlist file could not be read
        public Playlist build() {
            // A cancelled expansion is not failed, so it still builds a playlist of the tracks
            // added so far.
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = ownerClassName;
            playlist.name = path;
            playlist.folder = path;
            playlist.title = title;
            playlist.info = info;
            playlist.description = description;
            playlist.image = image;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The new playlist gets its own list holding the same AudioItem objects; its current
            // index stays -1 and its state Stopped.
            playlist.items.addAll(items);
            return playlist;
        }
    }

    // Saves a playlist to, and loads one from, a JSON file in the app's private files
    public static class PlaylistLoader {

        public enum LoaderState {
            CANCELLED
        }

        /**
         * Another thread may set this to CANCELLED; load() checks it once, after reading the file.
         */
        public volatile LoaderState state;
        // Save time of the loaded file (ms)
        public long timestamp;

        private Playlist playlist;
        private volatile boolean started;
        private volatile boolean running;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the whole file before decoding, so a multi-byte UTF-8 character split across two
         * reads still decodes correctly. openFileInput throws FileNotFoundException when there is
         * no such file.
         */
        public void load(Context context, String filename) throws FileNotFoundException, IOException {
            started = true;
            running = true;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        text.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    // Leaves the playlist unchanged; for a loader made without one, isFailed() is
                    // then true.
                    return;
                }
                JSONObject json = new JSONObject(text.toString("UTF-8"));
                Playlist p = new Playlist();
                // JSONObject.put removes a key when given null, so a field saved as null is absent
                // from the file and optString turns it back into null.
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.folder = json.optString("folder", null);
                p.title = json.optString("title", null);
                p.info = json.optString("info", null);
                p.description = json.optString("description", null);
                p.image = json.optString("image", null);
                // These keys are required: a missing one throws JSONException, which becomes an
                // IOException. An unknown mode name makes valueOf throw IllegalArgumentException,
                // which leaves load() as it is.
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), AudioItem.Type.fromToken(track.getString("type")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    p.items.add(item);
                }
                // Set only after every track parsed, together with the playlist.
                timestamp = json.getLong("timestamp");
                playlist = p;
            } catch (JSONException e) {
                // Wrapping lets callers handle bad JSON and a failed read with one exception type.
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        // True when load() gave no playlist
        public boolean isFailed() {
            // Also true before any load; false for a loader made with a playlist.
            return playlist == null;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        public Playlist read(Context context) {
            return playlist;
        }

        /**
         * Needs the playlist given to the constructor. The current index and playback state are
         * not written, so a reloaded playlist starts at -1 and Stopped.
         */
        public void save(Context context, String filename) throws IOException {
            started = true;
            running = true;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("type", item.type.token())
                            .put("album", item.album)
                            .put("artist", item.artist)
                            .put("year", item.year));
                }
                JSONObject json = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("folder", playlist.folder)
                        .put("title", playlist.title)
                        .put("info", playlist.info)
                        .put("description", playlist.description)
                        .put("image", playlist.image)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("items", tracks);
                // MODE_PRIVATE replaces any existing file of the same name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                running = false;
            }
        }
    }
}
