/*
 * Runnable that, when run, removes dialog 3 from its owner and shows a long toast saying track
 * info could not be obtained.
 */
package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112083Closure18 implements Runnable {
    final Radio112083 owner;
    
    Radio112083Closure18(final Radio112083 theOwner) {
        owner = theOwner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
