/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112110Closure18 implements Runnable {
	final Radio112110 radio;
	Radio112110Closure18(Radio112110 t) {
		radio = t;

	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}


}
