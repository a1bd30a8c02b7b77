/*
 * Removes dialog 3, then shows a long toast with the unable_to_get_track_info string.
 */
package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112089Closure18 implements Runnable {
    final Radio112089 radio;

    Radio112089Closure18(Radio112089 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
