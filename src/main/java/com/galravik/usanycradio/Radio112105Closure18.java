/*
 * Runnable that, when run, removes dialog 3 from the held radio and shows a long track-info
 * failure toast.
 */
package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112105Closure18 implements Runnable
{
	final Radio112105 radio;

	Radio112105Closure18(Radio112105 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		final Radio112105 radio = this.radio;

		radio.removeDialog(3);
		// The radio itself serves as the toast's Context.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
