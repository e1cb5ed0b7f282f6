package com.zenrino.onlinemusdic2018;

/**
 * Shows track info from the item's title and description alone, when no lookup result is available.
 */
final class Radio242700DefaultInfoRunnable implements Runnable {
	final Radio242700 outer;
	final AudioItem item;

	Radio242700DefaultInfoRunnable(Radio242700 outer, AudioItem audioItem) {
		this.outer = outer;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Radio242700.clearCurrentTask(outer);
		Radio242700.clearPendingItem(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		Radio242700.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
