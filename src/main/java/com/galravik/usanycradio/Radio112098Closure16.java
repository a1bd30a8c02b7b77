/*
 * Once details arrive for an item, closes dialog 3, fills the radio's trackInfo fields from the
 * item and the details, resets scroll and task state, and shows dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112098Closure16
  implements TrackInfoCallback
{
  final Radio112098 radio;
  final AudioItem item;
  
  Radio112098Closure16(Radio112098 paramradio, AudioItem paramAudioItem)
  {
    this.radio = paramradio;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackDetails(TrackDetails paramTrackDetails)
  {
    this.radio.removeDialog(3);
    Radio112098.clearPendingItem(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year, so values from an earlier item are not shown.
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
    Radio112098.clearTrackInfoScrollY(this.radio);
    this.radio.showingTrackInfo = true;
    Radio112098.clearTrackInfoTask(this.radio);
    this.radio.showDialog(2);
  }
}
