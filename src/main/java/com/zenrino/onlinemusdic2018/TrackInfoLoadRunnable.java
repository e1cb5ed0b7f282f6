package com.zenrino.onlinemusdic2018;

/**
 * Shows track info with only the item's title and description and every other field blank.
 */
final class TrackInfoLoadRunnable implements Runnable {
	private final Radio242702 owner;
	private final AudioItem item;

	TrackInfoLoadRunnable(Radio242702 aRadio242702, AudioItem aItem) {
		owner = aRadio242702;
		item = aItem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.clearInfoTask();
		// Here the pending item is cleared before the fields are assigned. Only showDialog(2) runs
		// after them.
		owner.clearPendingItem();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
