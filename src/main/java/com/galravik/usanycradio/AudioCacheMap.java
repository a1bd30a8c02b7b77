/*
 * Keeps the cache entries of one audio cache file in an access-ordered map bounded by capacity.
 * Lookups with get and every put move an entry to the most recently used end, and growth past
 * capacity evicts the least recently used entry and deletes its audio file in the background. The
 * accessors lock the map, and the setters notify the status listener only when a value really
 * changes. writeTo and readFrom store the entries in the binary cache-file format, oldest first,
 * so that reading restores the same order.
 */
package com.galravik.usanycradio;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The items of one audio cache file keyed by audio URI, least recently used first (thread-safe)
public class AudioCacheMap {

    public interface Listener {
        void onFileDeleted(String fileName, String fullPath, boolean success);
    }

    /**
     * With capacity 0, every entry put into this map is evicted at once, so it stays empty.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * readFrom rejects a stream whose first two ints are not this magic and this version.
     */
    private static final int FILE_MAGIC = 0x41434D50;
    private static final int FILE_VERSION = 1;

    /**
     * These fields are volatile because deleteEvictedFile's callback reads deleteListener outside
     * the map's lock; each use copies the field into a local before its null check.
     */
    volatile Listener deleteListener;
    volatile CacheSession.Listener statusListener;

    private final int capacity;

    /**
     * Access order (true) means get, put and entry move a key to the end, so iteration runs from
     * least to most recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Example: with capacity 2 and keys a and b, putting c makes the size 3, so a is
            // removed. A delete of a's file is started if its path is non-empty and exists. This
            // also happens for the puts in readFrom and mergeFrom.
            if (size() > capacity) {
                String path = eldest.getValue().fileName;
                if (path.length() > 0 && new File(path).exists()) {
                    deleteEvictedFile(eldest.getKey(), path);
                }
                return true;
            }
            return false;
        }
    };

    public AudioCacheMap(int capacity, Listener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The result of the deletion goes to the delete listener that is set when the task reports, if
     * there is one.
     */
    private void deleteEvictedFile(final String uri, final String path) {
        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {

            @Override
            public void onResult(boolean success) {
                Listener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(uri, path, success);
                }
            }

        });
        deleteTask.execute(path);
    }

    private void notifyChanged(String uri, CacheItem.CacheState state) {
        CacheSession.Listener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    /**
     * Creates the entry on first use, and that put may evict the eldest entry; callers hold the
     * lock.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    // copies of the entries, least recently used first
    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<Map.Entry<String, CacheItem>>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            entries.add(new AbstractMap.SimpleEntry<String, CacheItem>(entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    public void mergeFrom(AudioCacheMap other) {
        // The other map's entries are taken under its own lock before this lock is taken, so the
        // two locks are never held together.
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Existing keys are overwritten, and each put moves its key to the most recent
                // end, so the merged entries keep the other map's order after this map's untouched
                // ones.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized boolean contains(String uri) {
        CacheItem item = items.get(uri);
        // An entry with an empty file name counts as absent here, though isAvailable still reports
        // it.
        return item != null && item.fileName.length() > 0;
    }

    public synchronized boolean isAvailable(String uri) {
        // containsKey leaves the access order unchanged, unlike get.
        return items.containsKey(uri);
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.fileName;
        }
        // For an unknown key that is itself an absolute path, the key is returned unchanged;
        // otherwise the result is an empty string.
        return new File(key).isAbsolute() ? key : "";
    }

    public synchronized String createFilePath(String uri) {
        // Example: a last path segment of My Song.mp3 becomes My_Song.mp3, with base My_Song and
        // extension .mp3. If another entry already uses that path, My_Song_1.mp3 is tried, then
        // My_Song_2.mp3, and so on.
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        // A name whose only dot is its first character keeps the whole name as its base and gets
        // no extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String directory = getDirectory();
        String path = directory + "/" + name;
        for (int n = 1; isPathTaken(uri, path); n++) {
            path = directory + "/" + base + "_" + n + extension;
        }
        return path;
    }

    /**
     * Scans every entry under createFilePath's lock. The path held by uri's own entry does not
     * count, so asking again for the same uri can return its current path.
     */
    private boolean isPathTaken(String uri, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && entry.getValue().fileName.equals(path)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void putPath(String uri, String path) {
        CacheItem item = entry(uri);
        if (!path.equals(item.fileName)) {
            item.fileName = path;
            notifyChanged(uri, item.state);
        }
    }

    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "UsaNycRadio").getAbsolutePath();
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? new File(item.fileName).getName() : "";
    }

    public synchronized void setNumber(String uri, int number) {
        CacheItem item = entry(uri);
        if (item.number != number) {
            item.number = number;
            notifyChanged(uri, item.state);
        }
    }

    public synchronized void setFlag(String uri, boolean value) {
        CacheItem item = entry(uri);
        if (item.cached != value) {
            item.cached = value;
            notifyChanged(uri, item.state);
        }
    }

    public synchronized void setStatus(String uri, CacheItem.CacheState state) {
        CacheItem item = entry(uri);
        if (item.state != state) {
            item.state = state;
            notifyChanged(uri, state);
        }
    }

    public synchronized void setNumberAndStatus(String uri, int number, CacheItem.CacheState state) {
        CacheItem item = entry(uri);
        if (item.number != number || item.state != state) {
            item.number = number;
            item.state = state;
            notifyChanged(uri, state);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    // Cache file: magic, version, item count, then per item (least recently used first)
    // uri, file path, state name, cached flag, number
    final void writeTo(DataOutputStream out) throws IOException {
        // The snapshot is taken under the lock, so the stream writes happen without holding it.
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        out.writeInt(FILE_MAGIC);
        out.writeInt(FILE_VERSION);
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.cached);
            out.writeInt(item.number);
        }
    }

    final void readFrom(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_MAGIC || in.readInt() != FILE_VERSION) {
            throw new IOException("Not an audio cache file");
        }
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            // valueOf throws IllegalArgumentException for a name that is no CacheState.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.cached = in.readBoolean();
            item.number = in.readInt();
            if (item.state == CacheItem.CacheState.DOWNLOADING) {
                item.state = CacheItem.CacheState.QUEUED; // no transfer outlives the process
            }
            // Entries are put in file order, oldest first, which restores their recency. Each put
            // takes the lock only briefly, so the lock is not held during the stream reads.
            synchronized (this) {
                items.put(uri, item);
            }
        }
    }
}
