/*
 * Runnable that shows track info built only from the item's own title and description. It clears
 * the current task and pending item, blanks the other fields and resets the scroll before showing
 * dialog 2.
 */
package com.zenrino.onlinemusdic2018;

final class Radio242701ShowDefaultInfoRunnable implements Runnable {
	final Radio242701 radio;
	final AudioItem item;

	Radio242701ShowDefaultInfoRunnable(Radio242701 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio242701.clearCurrentTask(radio);
		Radio242701.clearPendingItem(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio242701.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
