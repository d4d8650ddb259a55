package com.TelriRia.Baniissa;

import java.util.HashMap;
import java.util.Map;

/**
 * The tags read from a track's file, by MediaMetadataRetriever key; only those found are held.
 */
public class TrackData {
    public final Map<Integer, String> tags = new HashMap<>();

    /**
     * @return the tag, or "" when the file has none
     */
    public String get(int key) {
        final String value = tags.get(key);
        return (value != null) ? value : "";
    }
}
