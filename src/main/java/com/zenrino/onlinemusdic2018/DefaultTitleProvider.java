/*
 * Gives the string resource id of the app's name as the default title, and turns any title id into
 * text through the given context.
 */
package com.zenrino.onlinemusdic2018;

import android.content.Context;

/**
 * The title the screens share when nothing is playing: the app's name.
 */
public final class DefaultTitleProvider {

    private DefaultTitleProvider() {
    }

    public static int getDefaultTitleId(Context context) {
        return R.string.app_name;
    }

    public static String getTitle(Context context, int titleId) {
        return context.getString(titleId);
    }
}
