/*
 * Removes dialog 3 from the given Radio112119, then shows a long toast saying track info could not
 * be obtained.
 */
package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112119Closure18 implements Runnable {
    final Radio112119 radio;

    Radio112119Closure18(final Radio112119 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
