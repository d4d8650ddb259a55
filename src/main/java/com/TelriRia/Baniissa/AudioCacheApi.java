/*
 * Declares the cache operations a bound client calls, keyed by the audio URI, except switchCache,
 * loadCacheFile and getCacheKey, which take a cache file's name. AudioPlayerActivity gets an
 * implementation from the AudioCacheService binder and uses switchCache, isCached, getCachedPath
 * and download.
 */
package com.TelriRia.Baniissa;

import android.app.PendingIntent;

/**
 * The cache methods that a caller bound to AudioCacheService uses.
 */
public interface AudioCacheApi {

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String uri);

    void cancelDownload(String uri);

    boolean deleteCache(String uri);

    void switchCache(String fileName);

    void loadCacheFile(String fileName);

    CacheItem getCacheItem(String uri);

    boolean isTracked(String uri);

    boolean isCached(String uri);

    String getCachedPath(String uri);

    String getCacheKey(String fileName);

    String getCacheDirectory();

    void setItemProgress(String uri, int progress);

    void setItemState(String uri, CacheItem.CacheState state);

    void setItemStateWithProgress(String uri, int progress, CacheItem.CacheState state);

    void setItemFlag(String uri, boolean flag);
}
