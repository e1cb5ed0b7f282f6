package com.zenrino.onlinemusdic2018;

final class Radio242704$17 implements Runnable {
    final Radio242704 outer;
    final AudioItem item;

    Radio242704$17(Radio242704 radio, AudioItem audioitem) {
        outer = radio;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Shows only the item's own title and description. The other fields are always blank.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        // Called before the fields are filled here, whereas the TrackInfoCallback path calls it
        // after.
        outer.refreshTrackInfoState();
        outer.trackInfoTitle=item.title;
        outer.trackInfoArtist="";
        outer.trackInfoAlbum="";
        outer.trackInfoYear="";
        outer.trackInfoShoutcast="";
        outer.trackInfoDescription=item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo=true;
        outer.showDialog(2);
    }
}
