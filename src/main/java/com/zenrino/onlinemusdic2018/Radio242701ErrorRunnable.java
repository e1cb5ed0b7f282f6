/*
 * Runnable that removes dialog 3 from the given Radio242701 activity and shows a long toast saying
 * track info could not be fetched.
 */
package com.zenrino.onlinemusdic2018;

import android.widget.Toast;

final class Radio242701ErrorRunnable implements Runnable {
	final Radio242701 radio;

	Radio242701ErrorRunnable(Radio242701 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
