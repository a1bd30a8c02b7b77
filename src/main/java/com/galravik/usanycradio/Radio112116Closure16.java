/*
 * Takes track details for an AudioItem, closes dialog 3, fills the radio's track-info fields and
 * then opens dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112116Closure16 implements TrackInfoCallback {
   final Radio112116 radio;
   final AudioItem item;

   Radio112116Closure16(final Radio112116 radio, final AudioItem item) {
      this.radio = radio;
      this.item = item;
   }


   @Override
   public final void onTrackDetails(final TrackDetails trackInfo) {
      radio.removeDialog(3);
      Radio112116.clearPendingItem(radio);
      radio.trackInfoTitle = item.title;
      String artist = "";
      String album = "";
      String year = "";
      // A null result leaves artist, album and year as empty strings; the Shoutcast field is
      // cleared in every case.
      if (trackInfo != null) {
         artist = trackInfo.artist;
         album = trackInfo.album;
         year = trackInfo.year;
      }
      radio.trackInfoArtist = artist;
      radio.trackInfoAlbum = album;
      radio.trackInfoYear = year;
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      Radio112116.clearTrackInfoScrollY(radio);
      radio.showingTrackInfo = true;
      Radio112116.clearTrackInfoTask(radio);
      // All fields, the scroll reset and the showing flag are set before dialog 2 is shown.
      radio.showDialog(2);
   }
}
