/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, using the radio
 * as the toast's context.
 */
package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112118Closure18  implements Runnable
{
    final Radio112118  radio;
    
    Radio112118Closure18(final Radio112118 async) {
    	super();
        this.radio = async;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
