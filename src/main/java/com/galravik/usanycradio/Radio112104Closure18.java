/*
 * Runnable that closes dialog 3 and shows a long toast reporting that track info could not be
 * obtained.
 */
package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112104Closure18
  implements Runnable
{
  final Radio112104 radio;

  Radio112104Closure18(Radio112104 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
