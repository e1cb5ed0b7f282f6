package com.zenrino.onlinemusdic2018;

/**
 * Fills the owner's track-info fields from the lookup result for one item, then shows dialog 2.
 */
final class TrackInfoCallbackImpl implements TrackInfoCallback {
	private final Radio242702 owner;
	private final AudioItem item;

	TrackInfoCallbackImpl(Radio242702 aRadio242702, AudioItem aItem) {
		owner = aRadio242702;
		item = aItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Display track information.
		owner.removeDialog(3);
		owner.clearInfoTask();

		owner.trackInfoTitle = item.title;

		// A null result still opens the dialog, with the title and description set and the other
		// fields blank.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// Fields are set before clearPendingItem and showDialog(2) so the dialog shows the
		// values for this item.
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;

		owner.clearPendingItem();
		owner.showDialog(2);
	}
}
