package com.galravik.usanycradio;

import android.widget.Toast;

/**
 * Tells the user that TrackInfo could not be retrieved.
 */
final class Radio112106Closure18 implements Runnable {

	Radio112106Closure18(final Radio112106 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	final Radio112106 radio;		// Main Radio Activity
}
