package com.zenrino.onlinemusdic2018;

import android.widget.Toast;

final class Radio242704$18 implements Runnable {
    final Radio242704 outer;

    Radio242704$18(Radio242704 radio) {
        outer = radio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
