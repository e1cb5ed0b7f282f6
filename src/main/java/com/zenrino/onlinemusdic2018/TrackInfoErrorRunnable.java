package com.zenrino.onlinemusdic2018;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
	private final Radio242702 owner;

	TrackInfoErrorRunnable(Radio242702 aRadio242702) {
		owner = aRadio242702;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// The owning Radio242702 is passed as the toast's Context.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
