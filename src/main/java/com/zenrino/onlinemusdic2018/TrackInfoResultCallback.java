package com.zenrino.onlinemusdic2018;

/**
 * A callback to show the dialog with the track details after obtaining
 * the track details.
 */
final class TrackInfoResultCallback implements TrackInfoCallback {
    
    final Radio242706 owner;
    final AudioItem audioItem;
    
    TrackInfoResultCallback(Radio242706 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first. The fields are then cleared and refilled before dialog 2 is
        // shown.
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.trackInfoTitle = audioItem.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        // The pending item is cleared after the fields are filled, unlike ShowTrackInfoTask.
        owner.clearPendingTrackItem();
        owner.showDialog(2);
    }
}
