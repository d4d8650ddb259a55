package com.TelriRia.Baniissa;

/**
 * One item of the audio cache: the file downloaded for a URI.
 */
public class CacheItem {

    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String key;
    public String path = "";
    public CacheState state = CacheState.READY;
    public int progress;
    public boolean downloaded;

    public CacheItem(String key) {
        this.key = key;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
