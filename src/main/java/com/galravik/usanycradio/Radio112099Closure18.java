/*
 * Closes dialog 3 on the held Radio112099, then shows a long toast saying track info could not be
 * retrieved.
 */
package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112099Closure18 implements Runnable {
	@Override
	public final void run() {
		target.removeDialog(3);
		Toast.makeText(target, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Radio112099Closure18(Radio112099 radio112099) {
		target = radio112099;
	}

	final Radio112099 target;
}
