package com.TelriRia.Baniissa;

final class AudioPlayerActivity$18 implements Runnable {
    final AudioPlayerActivity owner;
    final AudioItem item;

    AudioPlayerActivity$18(AudioPlayerActivity activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    /**
     * Same display steps as the track info listener, with blank album, artist, year and comment,
     * for when no metadata is available.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.prepareTrackInfo();
        this.owner.setLoopPlayback();
        this.owner.trackTitle = this.item.title;
        this.owner.trackAlbum = "";
        this.owner.trackArtist = "";
        this.owner.trackYear = "";
        this.owner.trackComment = "";
        this.owner.trackDescription = this.item.description;
        this.owner.showTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }

}
