package com.norterio.mckekeleutozen;

/**
 * Told of each change to an item of a cache map. The path is the item's URI.
 */
public interface StatusListener {
    void onStatusChanged(String path, CacheItem.CacheState state);
}
