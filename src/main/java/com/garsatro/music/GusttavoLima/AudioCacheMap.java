/*
 * Keeps cache items in a LinkedHashMap ordered by access, so each get or set moves an item to the
 * most recent end, and an insertion past capacity evicts the oldest item and deletes its file.
 * Setters create missing items through obtain with default values. Of the item setters, only
 * setStatus stamps the timestamp and reaches the status callback. readFrom and writeTo move the
 * items to and from a JSON index in iteration order, so a write followed by a read restores the
 * same least-recent-first order. Names for new files come from createFileName, and paths resolve
 * under the public music folder that every map shares.
 */
package com.garsatro.music.GusttavoLima;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by key (the source URI), least recently used first. Past its capacity the least
 * recently used item is evicted and its cached file deleted. Every method is synchronized, since
 * the cache services read and write maps on their worker threads.
 */
public class AudioCacheMap
{
    /**
     * A map that holds nothing. It marks a missing cache.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Name of this app's folder inside the public music directory.
     */
    static final String DIRECTORY_NAME = "GusttavoLima";
    /**
     * Partial data of a download lives beside its cached path with this suffix.
     */
    static final String PARTIAL_SUFFIX = ".partial";

    /**
     * Listener for cached files deleted by eviction.
     */
    public interface DeleteListener
    {
        /**
         * @param key Key of the evicted item.
         * @param path Path of its cached file.
         * @param deleted true if the file was deleted, otherwise false.
         */
        void onDelete(String key, String path, boolean deleted);
    }

    /**
     * Set by the owner after construction. setStatus reads it outside the lock, and a null value
     * just skips the callback.
     */
    public StatusCallback statusCallback;
    public DeleteListener deleteListener;

    /**
     * Time of the last status change, kept with the stored index.
     */
    private long timestamp;
    /**
     * Fixed at construction. With 0, as in EMPTY, any insertion is evicted at once, because the
     * new item is then the eldest.
     */
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    /**
     * Create an empty map.
     * @param capacity Maximum number of items.
     * @param deleteListener Listener told about evicted files, or null.
     */
    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // Access order makes the iteration order least recently used first.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // put calls this after each insertion, so size is over capacity by one at most.
                // With capacity 2, for example, a third key evicts the least recently used item,
                // and the item is removed even if its file could not be deleted.
                if (size() > AudioCacheMap.this.capacity) {
                    evict(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Delete the cached file of an evicted item and tell the delete listener.
     */
    private void evict(String key, CacheItem item) {
        // Only an item whose flag marks its file as cached has a file to delete. Any other item
        // leaves without a word to the listener.
        if (item.flag) {
            String path = getPath(item);
            boolean deleted = new File(path).delete();
            if (deleteListener != null) {
                deleteListener.onDelete(key, path, deleted);
            }
        }
    }

    /**
     * Get an item, creating it with the default values if it is missing.
     */
    private CacheItem obtain(String key) {
        // get counts as an access, so every setter also moves its item to the most recent end. A
        // new key's put may evict the oldest item.
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.getDefault();
            items.put(key, item);
        }
        return item;
    }

    private String getPath(CacheItem item) {
        // An empty file name gives an empty path rather than the bare directory, so callers can
        // test the length.
        return ((item.fileName.length() > 0) ? new File(getDirectory(), item.fileName).getPath() : "");
    }

    public synchronized boolean containsKey(String key) {
        // containsKey is not an access, so unlike get it leaves the eviction order unchanged.
        return items.containsKey(key);
    }

    /**
     * Get an item.
     * @param key Key of the item.
     * @return The item, or null if there is none.
     */
    public synchronized CacheItem get(String key) {
        return items.get(key);
    }

    /**
     * Get the status of an item.
     * @param key Key of the item.
     * @return The status, or the default status if there is no such item.
     */
    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        // Reading a status also counts as an access and moves the item up the eviction order.
        return ((item != null) ? item.status : CacheItem.getDefault().status);
    }

    /**
     * Set the status of an item, adding the item if it is missing, and tell the status callback.
     * @param key Key of the item.
     * @param status The new status.
     */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            obtain(key).status = status;
            // Only status changes move the timestamp. Progress, flag and file name changes keep
            // the old one.
            timestamp = System.currentTimeMillis();
        }
        // Called outside the lock, since the callback broadcasts.
        if (statusCallback != null) {
            statusCallback.onStatusChanged(key, status);
        }
    }

    /**
     * Progress is stored before the status callback runs. The two steps take the lock separately,
     * so another thread can act between them.
     */
    public void setProgressStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * Set the flag of an item, true when its file is cached.
     */
    public synchronized void setFlag(String key, boolean flag) {
        obtain(key).flag = flag;
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    /**
     * Take the timestamp of another map.
     * @param other The map to copy from.
     */
    public synchronized void setTimestamp(AudioCacheMap other) {
        timestamp = other.timestamp;
    }

    public synchronized boolean isCached(String key) {
        // A known item counts as cached only while its flag is true, and a missing item never
        // does.
        CacheItem item = items.get(key);
        return (item != null) && item.flag;
    }

    /**
     * Get the full path of the cached file of an item.
     * @param key Key of the item.
     * @return The path, or an empty string if the item has no file name.
     */
    public synchronized String getCachedPath(String key) {
        CacheItem item = items.get(key);
        return ((item != null) ? getPath(item) : "");
    }

    /**
     * Get the path of the partial data of an item, beside its cached path.
     * @param key Key of the item.
     * @return The path, or an empty string if the item has no file name.
     */
    public synchronized String getPartialPath(String key) {
        String path = getCachedPath(key);
        // For example, a cached path ending in song.mp3 gives song.mp3.partial.
        return ((path.length() > 0) ? path + PARTIAL_SUFFIX : "");
    }

    /**
     * Make a file name for a source: the last segment of its path, made safe for a file system.
     * When another item or a file in the cache directory already uses that name, the hash of the
     * key is put in front.
     * @param key The source URI.
     * @return The file name.
     */
    public synchronized String createFileName(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        // Letters, digits, dot, underscore, space and hyphen stay and anything else becomes an
        // underscore. For example, a key whose path ends in My Song!.mp3 gives My Song_.mp3.
        String name = ((segment != null) ? segment.replaceAll("[^A-Za-z0-9._ -]", "_") : "");
        // A missing segment, or one made only of dots such as .., falls back to audio, since such
        // a name cannot stand as a file.
        if (name.replace(".", "").isEmpty()) {
            name = "audio";
        }
        // Iterating the entries does not reorder them. The key's own current name is not a clash.
        // A name held by another key gets the key's hash in front: a key whose hashCode is 31
        // gives 1f_ followed by the name.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (name.equals(entry.getValue().fileName) && !entry.getKey().equals(key)) {
                return Integer.toHexString(key.hashCode()) + "_" + name;
            }
        }
        // The cache files of every screen share the directory, so a file there that is not this
        // key's own takes the name too.
        CacheItem own = items.get(key);
        if (((own == null) || !name.equals(own.fileName)) && new File(getDirectory(), name).exists()) {
            return Integer.toHexString(key.hashCode()) + "_" + name;
        }
        return name;
    }

    /**
     * Get the directory holding the cached files: this app's folder in the public music directory.
     * @return The directory path.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), DIRECTORY_NAME).getPath();
    }

    /**
     * Read items from a stored index, least recently used first, and its timestamp.
     * @param file The stored index, JSON.
     */
    public synchronized void readFrom(File file) throws IOException, JSONException {
        // The whole index is read into memory. The loop keeps reading because one read may return
        // fewer bytes than asked, and it stops early at the end of the stream.
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int offset = 0;
            int count;
            while ((offset < data.length) && ((count = in.read(data, offset, data.length - offset)) > 0)) {
                offset += count;
            }
        } finally {
            in.close();
        }
        // Text that is not JSON, or a missing field, throws JSONException, and an unknown status
        // name makes valueOf throw IllegalArgumentException. Items read before a failure stay in
        // the map.
        JSONObject json = new JSONObject(new String(data, "UTF-8"));
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // obtain merges into what is already there: a key already present is overwritten and
            // moved to the most recent end. Each insertion past capacity evicts the oldest item
            // and deletes its file while reading.
            CacheItem item = obtain(object.getString("key"));
            item.fileName = object.getString("fileName");
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            item.progress = object.getInt("progress");
            item.flag = object.getBoolean("cached");
        }
        // The timestamp is read last, so a failure on an item leaves the old timestamp in place.
        timestamp = json.getLong("timestamp");
    }

    /**
     * Write the items and the timestamp to a stored index, least recently used first.
     * @param file The stored index, JSON.
     */
    public synchronized void writeTo(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Iteration runs least recently used first, which is the order readFrom rebuilds.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                .put("key", entry.getKey())
                .put("fileName", item.fileName)
                .put("status", item.status.name())
                .put("progress", item.progress)
                .put("cached", item.flag));
        }
        JSONObject json = new JSONObject().put("timestamp", timestamp).put("items", array);
        // FileOutputStream replaces the file's contents rather than appending to them.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
