/*
 * Runnable that closes dialog 3 on its Radio112097 owner, then shows a long toast saying track
 * info could not be fetched.
 */
package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112097Closure18 implements Runnable
{
    final Radio112097 owner;


    Radio112097Closure18(Radio112097 radio_112097)
    {
        super();
        owner = radio_112097;
    }


    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The owner also serves as the toast's Context.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
