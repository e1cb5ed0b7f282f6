/*
 * Fills the activity's track-info fields from the audio item alone, leaving artist, album, year
 * and stream info empty. It closes dialog 3 and then opens dialog 2 to show them.
 */
package com.zenrino.onlinemusdic2018;

final class Radio242703DefaultInfoRunnable implements Runnable {

	final Radio242703 radio;
	final AudioItem item;

	Radio242703DefaultInfoRunnable(Radio242703 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {

		radio.removeDialog(3);
		radio.clearTrackInfoLoadTask();
		radio.clearPendingTrackItem();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;

		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
