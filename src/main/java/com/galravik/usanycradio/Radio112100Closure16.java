/*
 * Handles the track details callback for one AudioItem. It removes dialog 3 and clears the
 * activity's pending item, scroll position and track-info task. It then fills the track fields
 * from the details and the item, marks track info as showing and opens dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112100Closure16
  implements TrackInfoCallback
{
  final Radio112100 activity;
  final AudioItem item;

  Radio112100Closure16(Radio112100 paramRadio112100, AudioItem paramAudioItem)
  {
    this.activity = paramRadio112100;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackDetails(TrackDetails paramTrackDetails)
  {
    this.activity.removeDialog(3);
    Radio112100.clearPendingItem(this.activity);
    this.activity.trackTitle = this.item.title;
    // Null details set artist, album and year to empty strings, so no value from an earlier track
    // stays on screen.
    if (paramTrackDetails != null)
    {
      this.activity.trackArtist = paramTrackDetails.artist;
      this.activity.trackAlbum = paramTrackDetails.album;
      this.activity.trackYear = paramTrackDetails.year;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    Radio112100.clearTrackInfoScrollY(this.activity);
    this.activity.showingTrackInfo = true;
    Radio112100.clearTrackInfoTask(this.activity);
    this.activity.showDialog(2);
  }
}
