/*
 * Runnable that removes dialog 3 from the given Radio112108 and shows a long toast reporting that
 * track info is unavailable.
 */
package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112108Closure18 implements Runnable {

	final Radio112108 radio;
	Radio112108Closure18(Radio112108 rad) {
		radio = rad;
	}

	@Override
	public final void run() {
		// Uses the held radio both to remove the dialog and as the toast's context.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
