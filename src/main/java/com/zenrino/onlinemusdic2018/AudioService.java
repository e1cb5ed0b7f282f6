package com.zenrino.onlinemusdic2018;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the screens' playlists.
 */
public class AudioService extends Service {

    public enum PlayerState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * The playlist a manager loaded last, kept for the service to adopt.
     */
    private static volatile Playlist loadedPlaylist;

    /**
     * Called by the playlist managers on their worker thread after a fresh load.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Called by the playlist managers with the playlist as it was before its expansion; a loaded
     * copy of it is out of date from now on.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        Playlist loaded = loadedPlaylist;
        if (loaded != null && loaded.isSamePlaylist(playlist)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
