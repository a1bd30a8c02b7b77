/*
 * Runnable that, when run, removes the owner's dialog 3 and shows a long toast reporting that
 * track info could not be obtained.
 */
package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112085Closure18 implements Runnable {
    final Radio112085 owner;

    Radio112085Closure18(Radio112085 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
