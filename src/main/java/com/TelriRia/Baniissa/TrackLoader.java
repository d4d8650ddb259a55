package com.TelriRia.Baniissa;

import android.media.MediaMetadataRetriever;

import java.io.File;

/**
 * Reads the album, artist and year tags of a track's file. Blocks: call it off the main thread.
 */
public class TrackLoader {

    public interface TrackLoadListener {
        void onTrackDataReceived(TrackData data);

        void onTrackError(String error, int errorCode);
    }

    private static final int[] KEYS = {MediaMetadataRetriever.METADATA_KEY_ALBUM,
            MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_YEAR};

    private final TrackLoadListener listener;

    public TrackLoader(TrackLoadListener listener) {
        this.listener = listener;
    }

    /**
     * Reports the data, or error -1 when there is no file and -3 when it can't be read.
     */
    public void load(String path) {
        if ((path == null) || !new File(path).exists()) {
            listener.onTrackError("No file for the track: " + path, -1);
            return;
        }
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        final TrackData data = new TrackData();
        try {
            retriever.setDataSource(path);
            for (int key : KEYS) {
                final String value = retriever.extractMetadata(key);
                if (value != null) {
                    data.tags.put(key, value);
                }
            }
        } catch (RuntimeException e) {
            listener.onTrackError(path + ": " + e.getMessage(), -3);
            return;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing to release
            }
        }
        listener.onTrackDataReceived(data);
    }
}
