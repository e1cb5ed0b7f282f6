package com.zenrino.onlinemusdic2018;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file path or an http(s) URL.
 */
final class FileMetadataTask extends MetadataTask<String, TrackInfo> {

    private final MetadataTask.Callback callback;
    private final TrackInfoCallback trackInfoCallback;

    FileMetadataTask(MetadataTask.Callback callback) {
        this.callback = callback;
        this.trackInfoCallback = null;
    }

    FileMetadataTask(TrackInfoCallback trackInfoCallback) {
        this.callback = null;
        this.trackInfoCallback = trackInfoCallback;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String path = paths[0];
            if (path.startsWith("http://") || path.startsWith("https://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // the tags were read already
            }
        }
    }

    /**
     * A Callback gets null: files have no stream info.
     */
    @Override
    protected void onPostExecute(TrackInfo info) {
        if (callback != null) {
            callback.onResult(null);
        } else {
            trackInfoCallback.onTrackInfo(info);
        }
    }
}
