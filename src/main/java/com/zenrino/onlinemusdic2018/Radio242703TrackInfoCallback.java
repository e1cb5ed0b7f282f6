/*
 * Fills the activity's track-info fields once a track-info lookup returns, then closes dialog 3
 * and opens dialog 2. The title and description always come from the audio item. Artist, album and
 * year come from the result, and are empty strings when the result is null; the stream-info field
 * is always cleared.
 */
package com.zenrino.onlinemusdic2018;

final class Radio242703TrackInfoCallback implements TrackInfoCallback {

	final Radio242703 radio;
	final AudioItem item;

	Radio242703TrackInfoCallback(Radio242703 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		radio.removeDialog(3);
		radio.clearTrackInfoLoadTask();

		radio.trackInfoTitle = item.title;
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

		radio.resetTrackInfoScroll();

		radio.showingTrackInfo = true;

		radio.clearPendingTrackItem();
		radio.showDialog(2);
	}

}
