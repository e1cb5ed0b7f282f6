package com.zenrino.onlinemusdic2018;

/**
 * Fills the track info from the item and the lookup result, then shows dialog 2 instead of 3.
 */
final class Radio242700TrackInfoCallback implements TrackInfoCallback {
	final Radio242700 outer;
	final AudioItem item;

	Radio242700TrackInfoCallback(Radio242700 outer, AudioItem audioItem) {
		this.outer = outer;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the details dialog 2 is shown.
		outer.removeDialog(3);
		Radio242700.clearCurrentTask(outer);
		outer.trackTitle = item.title;

		// A null trackInfo leaves artist, album and year empty instead of null.
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}

		outer.trackShoutcast = "";
		outer.trackDescription = item.description;

		Radio242700.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		// The pending item is cleared once the fields hold this item's values.
		Radio242700.clearPendingItem(outer);
		outer.showDialog(2);
	}
}
