/*
 * Holds the per-track cache state (status, file name, pinned flag and progress) for one cache
 * index file, and converts it to and from JSON. Writers create items on demand through track, so
 * any setter on an unknown key adds it, while readers return defaults and add nothing. readFrom
 * and writeTo are the file format the loader, saver and updater services use, and mergeFrom
 * combines two maps, deleting a file that the merge displaces. Each lock is held only for map
 * access; stream I/O, file checks, deletion and callbacks run outside it.
 */
package com.mellarex.Newplp2019;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache items of one cache index file, keyed by the track's URL. The map is shared between the
 * UI thread and the helper services' worker threads, so every access is synchronized; the
 * callbacks are called outside the lock.
 */
public class AudioCacheMap
{
    /** Told when the map deletes a cached file of its own. */
    public interface DeleteCallback {
        /**
         * deleted is the result of File.delete: false when the file could not be removed.
         */
        void onDelete(String key, String path, boolean deleted);
    }

    /** A placeholder that is never filled. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Folder of the cached files, shared by every map. AudioCacheService sets it in onCreate.
     */
    static volatile String directory = "";

    volatile DeleteCallback deleteCallback;
    volatile StatusCallback statusListener;

    /**
     * Guarded by this map's lock and never handed out. mergeFrom copies another map's items only
     * under that map's lock.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * The item for key, or an empty item when key is not tracked.
     */
    public synchronized CacheItem get(String key) {
        CacheItem item = items.get(key);
        // Absent keys are not added, so reading never grows the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * Tracks key if it is new. The status listener hears of every change.
     */
    public void updateStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized(this) {
            CacheItem item = items.get(key);
            // Computed before track creates the item, so a first status for a new key always
            // counts as a change.
            changed = item == null || item.status != status;
            track(key).status = status;
        }
        // Copied to a local so the null check and the call see the same listener even if another
        // thread replaces it. The call runs after the lock is released.
        StatusCallback listener = statusListener;
        if(changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // An untracked key is not cached.
        return item != null && item.pinned;
    }

    public synchronized void setCached(String key, boolean cached) {
        track(key).pinned = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        track(key).progress = progress;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * The file of key in the cache directory. A key that is not tracked, or has no file yet, is
     * taken as a file name itself, so the result is never null.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // Example: a tracked key with file name 12_a.mp3 gives directory/12_a.mp3. An untracked
        // key is appended to the directory as it stands.
        String name = item != null && item.fileName.length() > 0 ? item.fileName : key;
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Only the file name is kept; the file lies in the cache directory.
     */
    public synchronized void setPath(String key, String path) {
        // Example: /any/dir/12_a.mp3 stores 12_a.mp3, so getPath later resolves it against the
        // shared directory, not the given one.
        track(key).fileName = new File(path).getName();
    }

    /**
     * A path in the cache directory that no file has yet, named after the URL's last segment.
     */
    public String newPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // A URL with no path segment gives a null name, which becomes an empty name before the
        // timestamp is added.
        if(name == null) {
            name = "";
        }
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore; for example, song (1).mp3 becomes song__1_.mp3.
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        long stamp = System.currentTimeMillis();
        File file;
        // Prefixes the current time in milliseconds and counts it up until no file has that name:
        // if 1000_x.mp3 exists, 1001_x.mp3 is tried. No file is created here.
        do {
            file = new File(getDirectory(), stamp++ + "_" + name);
        } while(file.exists());
        return file.getPath();
    }

    /**
     * Adds the items of other. For a key both maps hold, a cached item wins over an uncached one
     * and other's item wins otherwise; when both hold a different cached file, this map's file is
     * deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        // other's items are copied under other's lock, and that lock is released before this map's
        // lock is taken, so the two locks are never held together. Fields are then copied into
        // this map's own items, so no CacheItem is shared between the maps.
        synchronized(other) {
            theirs = new HashMap<>(other.items);
        }
        Map<String, String> duplicates = new HashMap<>();
        synchronized(this) {
            for(Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem their = entry.getValue();
                // Mine pinned and theirs not: mine is kept as it is.
                if(mine != null && mine.pinned && !their.pinned) {
                    continue;
                }
                // Both pinned with different files: this map's path is recorded before the item is
                // overwritten, because getPath afterwards would give their file. Example: mine
                // a.mp3 and theirs b.mp3, both pinned: the item takes b.mp3 and a.mp3 is deleted
                // below.
                if(mine != null && mine.pinned && !mine.fileName.equals(their.fileName)) {
                    duplicates.put(entry.getKey(), getPath(entry.getKey()));
                }
                CacheItem copy = track(entry.getKey());
                copy.status = their.status;
                copy.fileName = their.fileName;
                copy.pinned = their.pinned;
                copy.progress = their.progress;
            }
        }
        // Deletion and callbacks run after the lock is released. The callback gets the key, the
        // displaced path and whether delete succeeded.
        for(Map.Entry<String, String> duplicate : duplicates.entrySet()) {
            boolean deleted = new File(duplicate.getValue()).delete();
            DeleteCallback callback = deleteCallback;
            if(callback != null) {
                callback.onDelete(duplicate.getKey(), duplicate.getValue(), deleted);
            }
        }
    }

    /**
     * Writes the items as JSON: {"items":[{"key","status","fileName","pinned","progress"}]}.
     */
    public void writeTo(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // The lock covers only building the JSON; the stream write happens after it is
            // released.
            synchronized(this) {
                for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject json = new JSONObject();
                    json.put("key", entry.getKey());
                    json.put("status", item.status.name());
                    json.put("fileName", item.fileName);
                    json.put("pinned", item.pinned);
                    json.put("progress", item.progress);
                    array.put(json);
                }
            }
            // Output is one compact JSON object encoded as UTF-8. The stream is not closed here;
            // write in AudioCacheSaver closes it.
            out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
        } catch(JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Adds the items written by writeTo.
     */
    public void readFrom(InputStream in) throws IOException {
        // The whole stream is read into memory before parsing and is left open; the caller closes
        // it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        try {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            synchronized(this) {
                // Entries update items by key, so existing items with those keys are overwritten
                // and all others are kept. A key repeated later in the array overwrites its
                // earlier entry.
                for(int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    CacheItem item = track(json.getString("key"));
                    item.status = CacheItem.Status.valueOf(json.getString("status"));
                    item.fileName = json.getString("fileName");
                    item.pinned = json.getBoolean("pinned");
                    item.progress = json.getInt("progress");
                }
            }
        } catch(JSONException | IllegalArgumentException e) {
            // JSON errors, and the IllegalArgumentException that Status.valueOf throws on an
            // unknown name, both become IOException, which the loader reports as ERROR.
            throw new IOException(e);
        }
    }

    /**
     * Returns the item for key, creating and storing a new one if it is absent. Every caller holds
     * this map's lock.
     */
    private CacheItem track(String key) {
        CacheItem item = items.get(key);
        if(item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
