/*
 * Handles the Shoutcast lookup for one audio item: a result is passed to
 * Radio112090.showTrackInfo, and error codes -3 or -1 store the error text in the activity's
 * lastBadHtml.
 */
package com.galravik.usanycradio;

final class Radio112090Closure15
  implements ShoutcastInfoTask.ResultListener
{
  final Radio112090 activity;
  final AudioItem item;

  Radio112090Closure15(Radio112090 paramRadio112090, AudioItem paramAudioItem)
  {
    this.activity = paramRadio112090;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(TrackInfo paramTrackInfo)
  {
    Radio112090.showTrackInfo(this.activity, this.item, paramTrackInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    if (paramInt == -3 || paramInt == -1)
      this.activity.lastBadHtml = paramString;
  }
}
