/*
 * Closes dialog 3, clears the pending item and task, and shows dialog 2 with only the item's title
 * and description. The other trackInfo fields are blanked so an earlier item's values are not
 * shown.
 */
package com.galravik.usanycradio;

final class Radio112098Closure17
  implements Runnable
{
  final Radio112098 radio;
  final AudioItem item;
  
  Radio112098Closure17(Radio112098 paramradio, AudioItem paramAudioItem)
  {
    this.radio = paramradio;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio112098.clearPendingItem(this.radio);
    Radio112098.clearTrackInfoTask(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio112098.clearTrackInfoScrollY(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
