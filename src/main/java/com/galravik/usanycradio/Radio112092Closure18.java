/*
 * Runnable that, when run, removes dialog 3 from the given radio activity and shows a long toast
 * saying track info was unavailable.
 */
package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112092Closure18 implements Runnable {
	final Radio112092 radio;

	Radio112092Closure18(final Radio112092 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(
			radio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
