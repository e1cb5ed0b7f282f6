/*
 * Reads an asset's tags with MediaMetadataRetriever and passes the resulting TrackInfo, or null,
 * to the callback given at construction. Only the first descriptor passed in is used, and both the
 * retriever and that descriptor are released whatever happens.
 */
package com.zenrino.onlinemusdic2018;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset; the descriptor is closed afterwards.
 */
final class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback trackInfoCallback;

    AssetInfoTask(TrackInfoCallback trackInfoCallback) {
        this.trackInfoCallback = trackInfoCallback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        // The retriever reads only the asset's bytes, located by the descriptor's offset and
        // length within its file.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // A data source the retriever rejects, or a runtime failure in TrackInfo.read, gives
            // null instead of an exception.
            return null;
        } finally {
            try {
                retriever.release();
                assets[0].close();
            } catch (IOException e) {
                // the tags were read already
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // info may be null, so the callback must accept null.
        trackInfoCallback.onTrackInfo(info);
    }
}
