package com.galravik.usanycradio;

import android.widget.Toast;

/** Reports that the data for the Track Info screen could not be fetched. */
final class Radio112107Closure18 implements Runnable {
	final com.galravik.usanycradio.Radio112107 activity;

	Radio112107Closure18(com.galravik.usanycradio.Radio112107 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// The track info fields and pending item are left as they were; only dialog 3 is removed
		// before the toast.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
