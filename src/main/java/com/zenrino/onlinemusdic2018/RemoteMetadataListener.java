/*
 * Passes RemoteMetadataTask results for one AudioItem back to its Radio242702: stream info is
 * shown for that item.
 */
package com.zenrino.onlinemusdic2018;

final class RemoteMetadataListener implements RemoteMetadataTask.Listener {
	private final Radio242702 owner;
	private final AudioItem item;

	RemoteMetadataListener(Radio242702 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 keep the returned HTML in owner.lastBadHtml; other codes are
		// ignored.
		switch (errorCode) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
		}
	}
}
