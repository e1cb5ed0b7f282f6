package com.zenrino.onlinemusdic2018;

/**
 * A task to show the dialog with the track details.
 */
final class ShowTrackInfoTask implements Runnable {
    
    final Radio242706 owner;
    final AudioItem audioItem;
    
    ShowTrackInfoTask(Radio242706 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    /**
     * Shows dialog 2 at once with only title and description; artist, album, year and shoutcast
     * stay empty.
     */
    @Override
    public void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        // The pending item is cleared here before the fields are filled.
        owner.clearPendingTrackItem();
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
