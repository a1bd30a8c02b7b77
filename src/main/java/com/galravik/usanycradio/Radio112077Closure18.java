/*
 * Removes dialog 3 from the owning Radio112077 and shows a long toast saying track info could not
 * be fetched.
 */
package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112077Closure18 implements Runnable {
    /**
     * Host whose dialog is removed; it also serves as the toast's Context.
     */
    final Radio112077 outer;

    Radio112077Closure18(Radio112077 radio112077) {
        this.outer = radio112077;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
