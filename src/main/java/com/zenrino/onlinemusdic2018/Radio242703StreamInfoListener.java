/*
 * Passes stream metadata for one audio item on to the activity's track-info display. On errors,
 * only codes -3 and -1 keep the returned HTML in lastBadHtml; any other code is ignored.
 */
package com.zenrino.onlinemusdic2018;

final class Radio242703StreamInfoListener implements RemoteMetadataTask.Listener {

	final Radio242703 radio;
	final AudioItem item;

	Radio242703StreamInfoListener(Radio242703 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {

		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int errorStatus) {

		if (errorStatus == -3 || errorStatus == -1) {

			radio.lastBadHtml = html;
		}
	}

}
