/*
 * Runnable that closes dialog 3 on the held Radio112120, then shows a long toast saying track info
 * could not be fetched.
 */
package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112120Closure18 implements Runnable {
    final com.galravik.usanycradio.Radio112120 radio;

    Radio112120Closure18(Radio112120 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        // The held radio also serves as the toast's Context.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
