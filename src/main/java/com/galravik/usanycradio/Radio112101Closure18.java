/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112101Closure18
		implements Runnable
	{
	final Radio112101 radio;

	Radio112101Closure18(Radio112101 radio)
		{
		this.radio = radio;
		}

	@Override
	public final void run()
		{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
