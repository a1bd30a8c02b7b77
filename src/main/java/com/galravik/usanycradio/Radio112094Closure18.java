/*
 * Runnable that, when run, closes the owner activity's dialog 3 and shows a long failure toast.
 */
package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112094Closure18 implements Runnable {
	final Radio112094 owner;

	Radio112094Closure18(Radio112094 owner) {
		this.owner = owner;
		}
	
	@Override
	public final void run() {
		// removeDialog also forgets the dialog, so a later showDialog(3) builds it again.
		owner.removeDialog(3);
        Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();   
    }
}
