/*
 * Fallback that opens dialog 2 without looked-up details. It clears dialog 3, the pending item and
 * the task, takes title and description from the item and leaves artist, album, year and Shoutcast
 * empty.
 */
package com.galravik.usanycradio;

final class Radio112090Closure17
  implements Runnable
{
  final Radio112090 activity;
  final AudioItem item;

  Radio112090Closure17(Radio112090 paramRadio112090, AudioItem paramAudioItem)
  {
    this.activity = paramRadio112090;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Radio112090.clearPendingItem(this.activity);
    Radio112090.clearTrackInfoTask(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Radio112090.clearTrackInfoScrollY(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
