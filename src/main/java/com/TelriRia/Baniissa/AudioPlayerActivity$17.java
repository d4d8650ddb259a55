package com.TelriRia.Baniissa;

final class AudioPlayerActivity$17 implements TrackInfoListener {
    final AudioPlayerActivity owner;
    final AudioItem item;

    AudioPlayerActivity$17(AudioPlayerActivity activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded( TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. The fields are filled after
        // prepareTrackInfo and before showTrackInfo, which displays them.
        this.owner.removeDialog(3);
        this.owner.prepareTrackInfo();
        this.owner.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackYear = trackInfo.year;
        } else {
            this.owner.trackAlbum = "";
            this.owner.trackArtist = "";
            this.owner.trackYear = "";
        }
        this.owner.trackComment = "";
        this.owner.trackDescription = this.item.description;
        this.owner.showTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.setLoopPlayback();
        this.owner.showDialog(2);
    }

}
