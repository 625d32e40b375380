/*
 * Holds the mutable public state of one cache entry, which callers read and write directly; there
 * are no accessors and no checks.
 */
package com.garsatro.music.GusttavoLima;

/**
 * One entry of the audio cache.
 */
public class CacheItem
{
    /**
     * Status of a cache item.
     */
    public enum Status
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * Name of the cached file inside the cache directory. Empty until a download names it.
     */
    public String fileName = "";
    /**
     * Starts as READY, the state every item from getDefault has.
     */
    public Status status = Status.READY;
    /**
     * Download progress value.
     */
    public int progress;
    /**
     * true when the file is cached.
     */
    public boolean flag;

    /**
     * Get a new item with the default values.
     * @return An item that is not cached, with status READY.
     */
    public static CacheItem getDefault() {
        // Returns a new instance on every call, so changing one item never changes another. Its
        // progress is 0 and its flag is false by Java defaults.
        return new CacheItem();
    }
}
