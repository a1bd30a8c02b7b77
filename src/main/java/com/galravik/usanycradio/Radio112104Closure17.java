/*
 * Runnable that closes dialog 3, clears the radio's pending item and track-info task, then loads
 * the audio item into the track-info fields and shows dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112104Closure17
  implements Runnable
{
  final Radio112104 radio;
  final AudioItem item;

  Radio112104Closure17(Radio112104 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio112104.clearPendingItem(this.radio);
    Radio112104.clearTrackInfoTask(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // Only title and description come from the item; the other fields are blanked so values from
    // an earlier track don't carry over.
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio112104.clearTrackInfoScrollY(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
