/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.zenrino.onlinemusdic2018;

import android.widget.Toast;

final class Radio242703ErrorRunnable implements Runnable {
	final Radio242703 radio;
	
	Radio242703ErrorRunnable(Radio242703 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
