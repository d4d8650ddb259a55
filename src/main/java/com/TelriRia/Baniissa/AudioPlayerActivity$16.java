package com.TelriRia.Baniissa;

final class AudioPlayerActivity$16 implements TrackLoader.TrackLoadListener {
    final AudioPlayerActivity owner;
    final AudioItem item;

    AudioPlayerActivity$16(AudioPlayerActivity activity, AudioItem ai) {
        this.owner = activity;
        this.item = ai;
    }

    @Override
    public final void onTrackDataReceived( TrackData data) {
        this.owner.showTrackInfo(this.item, data);
    }

    @Override
    public final void onTrackError(String error, int errorCode) {
        // Only error codes -3 and -1 record the message; other errors leave trackInfoError
        // unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.trackInfoError = error;
        }
    }

}
