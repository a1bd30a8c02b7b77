/*
 * Runnable that, when run, removes dialog 3 from the held Radio112086 and shows a long failure
 * toast.
 */
package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112086Closure18 implements Runnable {

    /**
     * Serves as both the dialog owner and the toast's context.
     */
    final Radio112086 radio;

    Radio112086Closure18(Radio112086 r) {
        radio = r;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
