/*
 * Shows track info for one AudioItem using only its title and description. Like the details
 * callback, it removes dialog 3 and clears the pending item and task. It sets every other track
 * field to an empty string before opening dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112100Closure17
  implements Runnable
{
  final Radio112100 activity;
  final AudioItem item;

  Radio112100Closure17(Radio112100 paramRadio112100, AudioItem paramAudioItem)
  {
    this.activity = paramRadio112100;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Radio112100.clearPendingItem(this.activity);
    Radio112100.clearTrackInfoTask(this.activity);
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    Radio112100.clearTrackInfoScrollY(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
