package com.galravik.usanycradio;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and reports that track info could not be fetched.
 */
final class Radio112115Closure18 implements Runnable {
	public void run() {
		radio.removeDialog(3);

		Toast.makeText(radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	Radio112115Closure18(Radio112115 radio) {
		super();
		this.radio = radio;
	}

	final Radio112115 radio;
}
