package com.zenrino.onlinemusdic2018;

final class Radio242700$16 implements TrackInfoCallback {
	final Radio242700 outer;
	final AudioItem val$item;

	Radio242700$16(Radio242700 outer, AudioItem paramAudioItem) {
		this.outer = outer;
		val$item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the details dialog 2 is shown.
		outer.removeDialog(3);
		Radio242700.resetTrackInfo(outer);
		outer.trackTitle = val$item.title;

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
		outer.trackDescription = val$item.description;

		Radio242700.refreshTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		// Updates are stopped so the shown values are not overwritten while dialog 2 is open.
		Radio242700.stopTrackInfoUpdates(outer);
		outer.showDialog(2);
	}
}
