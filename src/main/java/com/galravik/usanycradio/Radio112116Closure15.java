/*
 * Relays the result of a ShoutcastInfoTask for one AudioItem back to a Radio112116.
 */
package com.galravik.usanycradio;

final class Radio112116Closure15 implements ShoutcastInfoTask.ResultListener {
   final Radio112116 radio;
   final AudioItem item;

   Radio112116Closure15(final Radio112116 radio, final AudioItem item) {
      this.radio = radio;
      this.item = item;
   }


   @Override
   public final void onResult(final TrackInfo result) {
      Radio112116.showTrackInfo(radio, item, result);
   }


   @Override
   public final void onError(final String lastBadHtml, final int resultCode) {
      // Only result codes -3 and -1 keep the bad HTML on the radio; other errors are dropped.
      if ((resultCode == -3) || (resultCode == -1)) {
         radio.lastBadHtml = lastBadHtml;
      }
   }
}
