/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112109Closure18 implements Runnable {
    final Radio112109 main;

    Radio112109Closure18(Radio112109 radio) {
        main = radio;
    }

    @Override
    public final void run() {
        main.removeDialog(3);
        Toast.makeText(main, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
