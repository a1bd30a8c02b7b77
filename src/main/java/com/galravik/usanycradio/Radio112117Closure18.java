/*
 * Runnable that removes dialog 3 from the held Radio112117 and shows a long toast reporting that
 * track info was unavailable.
 */
package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112117Closure18 implements Runnable {
	final Radio112117 radio;
	
	Radio112117Closure18(Radio112117 radio) {
		this.radio = radio;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
