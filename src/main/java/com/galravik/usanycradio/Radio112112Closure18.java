/*
 * Runnable that, when run, removes dialog 3 from the held Radio112112 and shows a long toast
 * saying track info is unavailable.
 */
package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112112Closure18 implements Runnable{
	final Radio112112 radio;

	Radio112112Closure18(Radio112112 audioPlayerActivity) {
		radio = audioPlayerActivity;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
