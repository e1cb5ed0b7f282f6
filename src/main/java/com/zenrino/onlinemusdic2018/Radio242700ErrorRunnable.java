/*
 * Removes dialog 3 from outer and shows a long toast with the unable_to_get_track_info string.
 */
package com.zenrino.onlinemusdic2018;

import android.widget.Toast;

final class Radio242700ErrorRunnable implements Runnable {
	final Radio242700 outer;

	Radio242700ErrorRunnable(Radio242700 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
