/*
 * Runnable that, when run, removes dialog 3 from the held radio object and shows a long "unable to
 * get track info" toast.
 */
package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112114Closure18 implements Runnable {
    /**
     * Both the dialog removal and the toast's context use this object.
     */
    final Radio112114 radio;
    Radio112114Closure18(Radio112114 radio) {
        this.radio = radio;
    }
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
