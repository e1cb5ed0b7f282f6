/*
 * Holds the title, artist, album and year tags. They are built by read from a
 * MediaMetadataRetriever that already has its data source, and Radio242704TrackInfoCallback copies
 * the artist, album and year into the track info dialog.
 */
package com.zenrino.onlinemusdic2018;

import android.media.MediaMetadataRetriever;

/**
 * Tags of a file or asset; a tag that is not set is null.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * The tags of the retriever's data source; null when none is set.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Returning null only when all four tags are absent lets an untagged source look like a
        // failed lookup. A single tag is enough for an object, with the other fields left null.
        if (title == null && artist == null && album == null && year == null) {
            return null;
        }
        return new TrackInfo(title, artist, album, year);
    }
}
