/*
 * Reads a track's tags off the main thread. doInBackground points a MediaMetadataRetriever at the
 * path and lets TrackInfo.read build the result. onPostExecute then hands that result, or null
 * when reading failed, to the callback on the main thread. Only the first path given is read.
 */
package com.zenrino.onlinemusdic2018;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file path or an http(s) URL.
 */
final class FileMetadataTask extends MetadataTask<String, TrackInfo> {

    private final TrackInfoCallback trackInfoCallback;

    FileMetadataTask(TrackInfoCallback trackInfoCallback) {
        this.trackInfoCallback = trackInfoCallback;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String path = paths[0];
            if (path.startsWith("http://") || path.startsWith("https://")) {
                // Remote addresses go through the overload that takes a header map; a local path
                // uses the plain form.
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // A bad source or a failed read throws unchecked exceptions, and those become a null
            // result.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // the tags were read already
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        trackInfoCallback.onTrackInfo(info);
    }
}
