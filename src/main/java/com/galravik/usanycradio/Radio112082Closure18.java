/*
 * Dismisses dialog 3 on the activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.galravik.usanycradio;

import android.widget.Toast;

final class Radio112082Closure18
  implements Runnable
{
  final Radio112082 activity;
  
  Radio112082Closure18(Radio112082 radio) { activity = radio; }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
