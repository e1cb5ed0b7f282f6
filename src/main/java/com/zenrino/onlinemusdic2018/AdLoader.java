/*
 * Gives the screens fixed ad entry points that do nothing, so loadAd and refresh may be called at
 * any time and in any order.
 */
package com.zenrino.onlinemusdic2018;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: no ads are loaded, and the screens' ad layout stays empty.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
