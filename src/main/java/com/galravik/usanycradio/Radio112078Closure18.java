/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message on the radio
 * screen.
 */
package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112078Closure18 implements Runnable {
    final Radio112078 radio;

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio112078Closure18(Radio112078 radio1) {
        radio = radio1;
    }
}
