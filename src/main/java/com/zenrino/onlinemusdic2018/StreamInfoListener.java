/*
 * Passes stream info for one AudioItem to the owner's showTrackInfo. For errors -3 and -1 it keeps
 * the failed response's HTML in owner.lastBadHtml and ignores all other errors.
 */
package com.zenrino.onlinemusdic2018;

final class StreamInfoListener implements RemoteMetadataTask.Listener {
    
    final Radio242706 owner;
    final AudioItem audioItem;
    
    StreamInfoListener(Radio242706 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }
    
    @Override
    public void onStreamInfo(StreamInfo streamInfo) {
        owner.showTrackInfo(audioItem, streamInfo);
    }

    @Override
    public void onError(String html, int error) {
        if (error == -3 ||
                error == -1) {
            // Keep the HTML of the failed response.
            owner.lastBadHtml = html;
        }
    }
}
