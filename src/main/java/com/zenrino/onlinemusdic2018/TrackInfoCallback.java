/*
 * Declares the single callback through which read track tags, or null, are handed back.
 */
package com.zenrino.onlinemusdic2018;

/**
 * Receives the tags read from a file or asset; null when nothing could be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
