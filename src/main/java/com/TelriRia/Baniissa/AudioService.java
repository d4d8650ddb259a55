package com.TelriRia.Baniissa;

/**
 * Told by the playlist managers of each playlist they load or expand; keeps the last one.
 */
public final class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(final Playlist pl) {
        playlist = pl;
    }

    static void onPlaylistExpanded(final Playlist pl) {
        playlist = pl;
    }
}
