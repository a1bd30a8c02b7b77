/*
 * Receives the result of a ShoutcastInfoTask for one AudioItem and hands the track info to
 * Radio112098.
 */
package com.galravik.usanycradio;

final class Radio112098Closure15
  implements ShoutcastInfoTask.ResultListener
{
  final Radio112098 radio;
  final AudioItem item;
  
  Radio112098Closure15(Radio112098 paramradio, AudioItem paramAudioItem)
  {
    this.radio = paramradio;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onResult(TrackInfo paramTrackInfo)
  {
    Radio112098.showTrackInfo(this.radio, this.item, paramTrackInfo);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the error text in lastBadHtml; other codes are dropped.
    if (paramInt == -3 || paramInt == -1) {
      this.radio.lastBadHtml = paramString;
    }
  }
}
