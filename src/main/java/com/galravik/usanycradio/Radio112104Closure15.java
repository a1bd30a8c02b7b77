/*
 * Forwards a track-info lookup result for one audio item to Radio112104.showTrackInfo, and handles
 * lookup errors.
 */
package com.galravik.usanycradio;

final class Radio112104Closure15
  implements TrackInfoLookup.ResultListener
{
  final Radio112104 radio;
  final AudioItem item;

  Radio112104Closure15(Radio112104 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 fall through to store the message in lastBadHtml; any other code
    // is ignored.
    switch (paramInt)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.radio.lastBadHtml = paramString;
  }

  @Override
  public final void onResult(TrackInfo paramTrackInfo)
  {
    Radio112104.showTrackInfo(this.radio, this.item, paramTrackInfo);
  }
}
