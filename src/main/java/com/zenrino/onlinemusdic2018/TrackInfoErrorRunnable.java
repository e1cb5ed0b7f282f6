package com.zenrino.onlinemusdic2018;

import android.app.Activity;
import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched. It serves
 * Radio242702 and Radio242705.
 */
final class TrackInfoErrorRunnable implements Runnable {
	private final Activity owner;

	TrackInfoErrorRunnable(Activity owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// The owning screen is passed as the toast's Context.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
