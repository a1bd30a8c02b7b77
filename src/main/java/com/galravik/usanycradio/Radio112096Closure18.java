/*
 * Runnable that closes dialog 3 on the activity and shows a long toast saying track info could not
 * be fetched.
 */
package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112096Closure18 implements Runnable {
	final Radio112096 activity;
	
	Radio112096Closure18(Radio112096 radio112096) {
		this.activity = radio112096;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
