/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112098Closure18
  implements Runnable
{
  final Radio112098 radio;
  
  Radio112098Closure18(Radio112098 paramradio) {
    this.radio = paramradio;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
