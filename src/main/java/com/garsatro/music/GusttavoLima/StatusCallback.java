package com.garsatro.music.GusttavoLima;

/**
 * Listener for status changes of audio cache items.
 */
public interface StatusCallback
{
    /**
     * Called when the status of a cache item is set.
     * @param key Key of the item.
     * @param status The new status.
     */
    void onStatusChanged(String key, CacheItem.Status status);
}
