/*
 * Receives a cache item's URI and its new state after a change.
 */
package com.TelriRia.Baniissa;

public interface AudioCacheStatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState state);
}
