/*
 * Runnable that, when run, removes the owner's dialog with id 3, then shows a long toast saying
 * track info was unavailable.
 */
package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112087Closure18 implements Runnable {
	final Radio112087 owner;
	
	Radio112087Closure18(Radio112087 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
