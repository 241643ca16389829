/*
 * A callback that AudioCacheMap.setStatus calls synchronously while it holds that map's lock.
 */
package com.Talvotix.djtiktokterbaru2021;

/**
 * Told of each status an AudioCacheMap sets; location is the URI of the item.
 */
public interface CacheListener
{
    void onStatusChanged(String location, CacheItem.Status status);
}
