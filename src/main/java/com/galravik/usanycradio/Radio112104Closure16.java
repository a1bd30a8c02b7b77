/*
 * Handles the track details for one audio item: it removes dialog 3, clears the pending item,
 * fills the activity's track-info fields from the item and details, resets the scroll position and
 * task, then shows dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112104Closure16
  implements TrackInfoCallback
{
  final Radio112104 radio;
  final AudioItem item;

  Radio112104Closure16(Radio112104 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackDetails paramTrackDetails)
  {
    this.radio.removeDialog(3);
    Radio112104.clearPendingItem(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // Null details leave artist, album and year as empty strings; the Shoutcast field is cleared
    // either way.
    if (paramTrackDetails != null)
    {
      this.radio.trackInfoArtist = paramTrackDetails.artist;
      this.radio.trackInfoAlbum = paramTrackDetails.album;
      this.radio.trackInfoYear = paramTrackDetails.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio112104.clearTrackInfoScrollY(this.radio);
    this.radio.showingTrackInfo = true;
    Radio112104.clearTrackInfoTask(this.radio);
    this.radio.showDialog(2);
  }
}
