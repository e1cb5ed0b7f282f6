/*
 * Turns the result of a tag lookup into the Radio242704 track info fields, then swaps dialog 3 for
 * dialog 2. Title and description always come from the item fixed at construction, and the other
 * fields come from the TrackInfo. Unlike the default path, the pending item is cleared only after
 * the fields are set.
 */
package com.zenrino.onlinemusdic2018;

/** Fills the track info from the item and the lookup result, then shows it in place of dialog 3. */
final class Radio242704TrackInfoCallback implements TrackInfoCallback {
    final Radio242704 outer;
    final AudioItem item;

    Radio242704TrackInfoCallback(Radio242704 radio, AudioItem audioitem) {
        outer = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // A null trackinfo blanks artist, album and year. Title and description always come from
        // the item, and the shoutcast field is always cleared.
        outer.removeDialog(3);
        outer.clearTrackInfoLoadTask();
        // The item's title is used even when the TrackInfo carries its own title tag.
        outer.trackInfoTitle=item.title;
        if (trackinfo != null) {
            // A non-null TrackInfo can still hold null fields, because TrackInfo.read keeps unset
            // tags as null. Only a wholly null result is turned into blanks.
            outer.trackInfoArtist=trackinfo.artist;
            outer.trackInfoAlbum=trackinfo.album;
            outer.trackInfoYear=trackinfo.year;

        } else{
            outer.trackInfoArtist= "";
            outer.trackInfoAlbum= "";
            outer.trackInfoYear = "";

        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription =item.description;
        // The scroll is reset after all fields are set and before the dialog is shown.
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.clearPendingTrackItem();
        outer.showDialog(2);


        return;
    }
}
