/*
 * Passes stream info for one audio item to Radio242700.showTrackInfo; on error, only statuses -3
 * and -1 store the returned HTML in outer.lastBadHtml, and others are ignored.
 */
package com.zenrino.onlinemusdic2018;

final class Radio242700StreamInfoListener implements RemoteMetadataTask.Listener {
	final Radio242700 outer;
	final AudioItem item;

	Radio242700StreamInfoListener(Radio242700 outer, AudioItem audioItem) {
		this.outer = outer;
		item = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		Radio242700.showTrackInfo(outer, item, streamInfo);
	}

	@Override
	public final void onError(String bad_html, int errorStatus) {
		switch (errorStatus) {
		case -3:
		case -1:
			outer.lastBadHtml = bad_html;
			break;
		}
	}
}
