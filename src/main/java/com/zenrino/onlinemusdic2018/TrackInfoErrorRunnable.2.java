package com.zenrino.onlinemusdic2018;

import android.widget.Toast;

/**
 * Used when track info cannot be fetched. It removes dialog 3 and reports the failure in a long
 * toast.
 */
final class TrackInfoErrorRunnable implements Runnable
{
	final Radio242705 owner;

	TrackInfoErrorRunnable(Radio242705 radio)
	{
		owner = radio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
