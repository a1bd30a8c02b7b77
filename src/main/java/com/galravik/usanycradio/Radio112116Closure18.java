/*
 * Runnable that removes dialog 3 from the held Radio112116 and shows a long toast saying track
 * info is unavailable.
 */
package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112116Closure18 implements Runnable {
   final Radio112116 radio;

   Radio112116Closure18(final Radio112116 radio) {
      this.radio = radio;
   }


   @Override
   public final void run() {
      radio.removeDialog(3);
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
