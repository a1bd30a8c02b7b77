/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112084Closure18
    implements Runnable
{

    Radio112084Closure18(Radio112084 param1)
    {
        radio = param1;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio112084 radio;
}
