/*
 * The contract a bound client uses to run the audio cache: choose which cache file's map is
 * active, start, cancel or delete downloads, and read or set the per-URI fields that CacheItem
 * holds. Item methods take the URI string as key, while setCurrentFile and prefetchFile take names
 * of the app's private cache files.
 */
package com.Talvotix.djtiktokterbaru2021;

import android.app.PendingIntent;

/**
 * What a bound client can ask of AudioCacheService (reached through ServiceBinder.getService).
 */
public interface CacheControl
{
    /** Makes fileName the cache file whose map is in use, saving the one switched away from. */
    void setCurrentFile(String fileName);

    /** Downloads uriString into the cache unless it is cached already. */
    boolean downloadFile(String uriString);

    /** Downloads uriString; autoplayIntent is sent once the file is in the cache. */
    boolean download(String uriString, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String uriString);

    boolean deleteCachedFile(String uriString);

    CacheItem getCacheItem(String uriString);

    boolean isTracked(String uriString);

    boolean isCached(String uriString);

    String getCachePath(String uriString);

    String getCacheDirectory();

    String getItemFileName(String uriString);

    void setItemValue(String uriString, int value);

    /** Sets the downloaded flag of the item. */
    void setItemFlag(String uriString, boolean flag);

    void setItemValueAndState(String uriString, int value, CacheItem.Status state);

    void setItemStatus(String uriString, CacheItem.Status state);

    /** Loads the cache file fileName and merges it into the map in use. */
    void prefetchFile(String fileName);
}
