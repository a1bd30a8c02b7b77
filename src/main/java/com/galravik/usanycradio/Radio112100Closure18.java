/*
 * Removes dialog 3 on the activity and shows the unable_to_get_track_info string as a long toast.
 */
package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112100Closure18
  implements Runnable
{
  final Radio112100 activity;

  Radio112100Closure18(Radio112100 paramRadio112100)
  {
    this.activity = paramRadio112100;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
