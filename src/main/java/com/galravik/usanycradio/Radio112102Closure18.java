/*
 * When run, removes dialog 3 from the held Radio112102 and shows a long toast saying track info
 * could not be fetched.
 */
package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112102Closure18 implements Runnable {

	final Radio112102 outer;
	
	Radio112102Closure18(final Radio112102 outerInstance) {
		
		outer=outerInstance;
		
	}
	
	@Override
	public final void run() {
		
		outer.removeDialog(3);
		
		Toast.makeText(outer,R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();

	}

}
