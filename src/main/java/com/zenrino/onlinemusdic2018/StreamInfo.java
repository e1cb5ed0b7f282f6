/*
 * An immutable holder for the six numbers and the song title that RemoteMetadataTask parses from a
 * status page, plus one shared instance for lookups that failed. Constructor arguments run status,
 * current, unique, peak, max, bitrate, which differs from the order on the page.
 */
package com.zenrino.onlinemusdic2018;

/**
 * The values of a stream's Shoutcast status page. A status of 0 means offline.
 */
final class StreamInfo {
    /**
     * All zeros, so the status reads as offline, with an empty title. Since empty() always returns
     * this one object, an identity check against it is reliable.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String songTitle;

    StreamInfo(int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The shared instance that stands for "no stream data"; callers compare it by identity.
     */
    static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * Never null; "" when the page has no song title.
     */
    String getSongTitle() {
        return songTitle;
    }
}
