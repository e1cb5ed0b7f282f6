/*
 * Callback that fills Radio242701's track info fields from a lookup result and the item, then
 * shows dialog 2 after removing dialog 3.
 */
package com.zenrino.onlinemusdic2018;

final class Radio242701TrackInfoCallback implements TrackInfoCallback {
	final Radio242701 radio;
	final AudioItem item;

	Radio242701TrackInfoCallback(Radio242701 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio242701.clearCurrentTask(radio);
		radio.trackInfoTitle = item.title;
		// A null result is treated as no data: artist, album and year become empty strings, while
		// the title and description still come from the item.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = ""; 
		radio.trackInfoDescription = item.description;
		Radio242701.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio242701.clearPendingItem(radio);
		radio.showDialog(2);
	}
}
