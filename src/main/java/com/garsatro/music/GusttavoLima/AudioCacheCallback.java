package com.garsatro.music.GusttavoLima;

/**
 * The audio cache operations that a player screen calls through the bound AudioCacheService.
 */
public interface AudioCacheCallback
{
    /**
     * Make a file the current one, loading its stored cache index. The previous one is saved.
     * @param fileName Name of the new current file.
     */
    void setCurrentFile(String fileName);

    /**
     * Check if an item is cached.
     * @param key Key of the item.
     * @return true if the item is cached, otherwise false.
     */
    boolean isCached(String key);

    /**
     * Return the full path for a cache item.
     * @param key Key of the item.
     * @return The full path for the cache item.
     */
    String getCachedPath(String key);

    /**
     * Queue a download into the cache.
     * @param fromUri Source to download from.
     * @return true if the download was queued, is already queued or the file is already cached, otherwise false.
     */
    boolean queueDownload(String fromUri);

    /**
     * Cancel a queued or running download.
     * @param fromUri Source of the download.
     */
    void cancelDownload(String fromUri);

    /**
     * Delete an entry from the cache.
     * @param key Key of the entry to delete.
     * @return true if the entry was cached and its deletion was started, otherwise false.
     */
    boolean deleteFromCache(String key);
}
