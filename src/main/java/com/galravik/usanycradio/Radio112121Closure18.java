package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112121Closure18
implements Runnable {
	Radio112121Closure18 (Radio112121 _main)
	{
		main = _main;
	}
	@Override
	public final void run() {
		// Closes the dialog with id 3 first, then tells the user that track info was unavailable.
		main.removeDialog(3);
		Toast.makeText(main, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	/**
	 * Used both to drop the dialog and as the toast's context.
	 */
	private Radio112121 main;
}
