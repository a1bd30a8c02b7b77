/*
 * Runnable that closes dialog 3 on the held Radio112079 and shows a long toast saying track info
 * could not be obtained.
 */
package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112079Closure18 implements Runnable
{
	final Radio112079 outer;
	Radio112079Closure18(final Radio112079 outer)
	{
		this.outer = outer;
	}
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// The outer instance serves as the toast's Context.
		Toast.makeText(outer,
					   R.string.unable_to_get_track_info,
					   Toast.LENGTH_LONG).show();
	}
}
