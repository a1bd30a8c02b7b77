/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112111Closure18 implements Runnable {

	final Radio112111 owner;

	Radio112111Closure18(final Radio112111 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {

    	owner.removeDialog(3);
    	Toast.makeText(owner, R.string.unable_to_get_track_info,
    			Toast.LENGTH_LONG).show();

    }
}
