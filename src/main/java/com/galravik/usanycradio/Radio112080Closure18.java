/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112080Closure18 implements Runnable {

    final Radio112080 owner;

    Radio112080Closure18(Radio112080 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
