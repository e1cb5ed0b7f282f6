/*
 * Connects RemoteMetadataTask to Radio242704. A result goes to outer.showTrackInfo together with
 * the item fixed at construction, and some errors leave their string in outer.lastBadHtml.
 */
package com.zenrino.onlinemusdic2018;

/** Passes stream info for one item to the radio screen. */
final class Radio242704StreamInfoListener implements RemoteMetadataTask.Listener {
    final Radio242704 outer;
    final AudioItem item;

    Radio242704StreamInfoListener(Radio242704 radio, AudioItem audioitem) {
        outer = radio;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        // RemoteMetadataTask also calls this right after onError, passing StreamInfo.empty(), so
        // showTrackInfo runs on failures too.
        outer.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the text in lastBadHtml. Other error codes are ignored.
        if (code == -3 || code == -1) {
            outer.lastBadHtml = html;

        }
    }
}
