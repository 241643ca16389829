/*
 * A mutable entry that AudioCacheMap tracks per URI and save writes field by field. The status is
 * stored by constant name, so renaming a Status constant stops older files from loading.
 */
package com.Talvotix.djtiktokterbaru2021;

/**
 * One entry of an AudioCacheMap: the name of the downloaded file in the cache directory, whether
 * the file is there, a value the app keeps with it, and where its download stands.
 */
public class CacheItem
{
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String fileName = "";
    public boolean downloaded;
    public int value;
    public Status status = Status.READY;

    /**
     * A new item with no file, as returned for a URI that is not tracked.
     */
    public static CacheItem empty() {
        // A new object on every call, so changing one empty item never affects another.
        return new CacheItem();
    }
}
