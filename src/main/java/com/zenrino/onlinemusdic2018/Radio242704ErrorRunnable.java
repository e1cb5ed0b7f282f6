/*
 * Closes dialog 3 on outer and shows a long toast with the unable_to_get_track_info string, using
 * the activity as the toast's context.
 */
package com.zenrino.onlinemusdic2018;

import android.widget.Toast;

/** Closes dialog 3 and tells the user the track info could not be fetched. */
final class Radio242704ErrorRunnable implements Runnable {
    final Radio242704 outer;

    Radio242704ErrorRunnable(Radio242704 radio) {
        outer = radio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
