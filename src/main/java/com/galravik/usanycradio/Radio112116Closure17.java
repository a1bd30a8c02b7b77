/*
 * Shows dialog 2 for an AudioItem with only its title and description, leaving every other
 * track-info field blank.
 */
package com.galravik.usanycradio;

final class Radio112116Closure17 implements Runnable {
   final Radio112116 radio;
   final AudioItem item;

   Radio112116Closure17(final Radio112116 radio, final AudioItem item) {
      this.radio = radio;
      this.item = item;
   }


   @Override
   public final void run() {
      // Same steps as the track-details callback, except the task is cleared before the fields are
      // filled.
      radio.removeDialog(3);
      Radio112116.clearPendingItem(radio);
      Radio112116.clearTrackInfoTask(radio);
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      Radio112116.clearTrackInfoScrollY(radio);
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }
}
