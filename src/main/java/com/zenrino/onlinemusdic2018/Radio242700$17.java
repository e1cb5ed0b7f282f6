package com.zenrino.onlinemusdic2018;

final class Radio242700$17 implements Runnable {
	final Radio242700 outer;
	final AudioItem val$item;

	Radio242700$17(Radio242700 outer, AudioItem paramAudioItem) {
		this.outer = outer;
		val$item = paramAudioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Radio242700.resetTrackInfo(outer);
		Radio242700.stopTrackInfoUpdates(outer);
		outer.trackTitle = val$item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = val$item.description;
		Radio242700.refreshTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
