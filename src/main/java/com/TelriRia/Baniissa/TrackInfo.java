package com.TelriRia.Baniissa;

/**
 * The tags of a track that its info dialog shows.
 */
public class TrackInfo {
    public final String album;
    public final String artist;
    public final String year;

    public TrackInfo(String album, String artist, String year) {
        this.album = album;
        this.artist = artist;
        this.year = year;
    }
}
