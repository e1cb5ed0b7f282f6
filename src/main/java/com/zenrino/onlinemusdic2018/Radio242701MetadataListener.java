/*
 * Forwards remote metadata results for one item to Radio242701. Stream info goes to showTrackInfo,
 * while an error only updates lastBadHtml and shows nothing.
 */
package com.zenrino.onlinemusdic2018;

final class Radio242701MetadataListener implements RemoteMetadataTask.Listener {
	final Radio242701 radio;
	final AudioItem item;

	Radio242701MetadataListener(Radio242701 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		this.radio.showTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(String html, int errorCat) {
		// Only error categories -3 and -1 keep the offending HTML.
		if (errorCat != -3 && errorCat != -1) {
			return;
		}
		this.radio.lastBadHtml = html;
	}
}
