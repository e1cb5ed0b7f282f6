package com.zenrino.onlinemusdic2018;

import android.widget.Toast;

/**
 * A task to show a toast when track details can't be obtained.
 */
final class TrackInfoErrorToast implements Runnable {
    
    final Radio242706 owner;
    
    TrackInfoErrorToast(Radio242706 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Dialog 3 is removed before the toast, as on the success paths.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
