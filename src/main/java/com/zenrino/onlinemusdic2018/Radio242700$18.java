package com.zenrino.onlinemusdic2018;

import android.widget.Toast;

final class Radio242700$18 implements Runnable {
	final Radio242700 outer;

	Radio242700$18(Radio242700 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
