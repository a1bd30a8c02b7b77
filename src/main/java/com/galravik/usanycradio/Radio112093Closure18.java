/*
 * When run, removes the owner's dialog 3, then shows a long toast saying track info was
 * unavailable.
 */
package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112093Closure18 implements Runnable 
{
	final private Radio112093 owner;
	
	Radio112093Closure18(Radio112093 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// The owner also serves as the toast's Context.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
