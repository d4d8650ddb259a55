/*
 * Callback handed a TrackInfo with one track's album, artist and year.
 */
package com.TelriRia.Baniissa;

public interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
