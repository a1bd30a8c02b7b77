/*
 * When run, removes dialog 3 from the held Radio112088 and shows a long toast saying track info
 * could not be fetched.
 */
package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112088Closure18 implements Runnable {
    final Radio112088 radio;

    Radio112088Closure18(Radio112088 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
