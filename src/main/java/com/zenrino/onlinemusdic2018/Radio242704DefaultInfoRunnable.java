/*
 * Fills the Radio242704 track info fields straight from the AudioItem it was built with, without
 * any tag lookup. It then opens dialog 2 in place of dialog 3. It works only through outer's
 * fields and dialog calls when run() is invoked.
 */
package com.zenrino.onlinemusdic2018;

/** Shows track info with only the item's title and description, when no lookup can be made. */
final class Radio242704DefaultInfoRunnable implements Runnable {
    final Radio242704 outer;
    final AudioItem item;

    Radio242704DefaultInfoRunnable(Radio242704 radio, AudioItem audioitem) {
        outer = radio;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Shows only the item's own title and description. The other fields are always blank.
        outer.removeDialog(3);
        outer.clearTrackInfoLoadTask();
        // The pending item is cleared before the fields are filled here, whereas the
        // TrackInfoCallback path clears it after.
        outer.clearPendingTrackItem();
        outer.trackInfoTitle=item.title;
        // Blank strings rather than null, matching what Radio242704TrackInfoCallback writes when
        // its lookup yields nothing.
        outer.trackInfoArtist="";
        outer.trackInfoAlbum="";
        outer.trackInfoYear="";
        outer.trackInfoShoutcast="";
        outer.trackInfoDescription=item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo=true;
        outer.showDialog(2);
    }
}
