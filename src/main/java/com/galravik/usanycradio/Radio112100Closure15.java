/*
 * Receives a ShoutcastInfoTask result for one AudioItem on behalf of a Radio112100 activity. Track
 * info is passed to Radio112100.showTrackInfo, and some error messages are kept in the activity's
 * lastLoadedHtml.
 */
package com.galravik.usanycradio;

final class Radio112100Closure15
  implements ShoutcastInfoTask.ResultListener
{
  final Radio112100 activity;
  final AudioItem item;

  Radio112100Closure15(Radio112100 paramRadio112100, AudioItem paramAudioItem)
  {
    this.activity = paramRadio112100;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(TrackInfo paramTrackInfo)
  {
    Radio112100.showTrackInfo(this.activity, this.item, paramTrackInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only the error codes -3 and -1 keep their message
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastLoadedHtml = paramString;
  }
}
