package com.zenrino.onlinemusdic2018;

import android.content.Context;

/**
 * The player settings the screens read in onStart. Streaming through AudioService is the only
 * player type there is, so nothing is stored.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
