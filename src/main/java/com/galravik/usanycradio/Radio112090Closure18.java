/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112090Closure18
  implements Runnable
{
  final Radio112090 activity;

  Radio112090Closure18(Radio112090 paramRadio112090)
  {
    this.activity = paramRadio112090;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
