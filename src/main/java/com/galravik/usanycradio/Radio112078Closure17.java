/*
 * Fallback that opens dialog 2 with only the item's title and description. Artist, album, year and
 * Shoutcast text are blanked after dialog 3 is closed and the pending item and task are cleared.
 */
package com.galravik.usanycradio;

final class Radio112078Closure17 implements Runnable {
    final Radio112078 radio;
    final AudioItem item;

    Radio112078Closure17(Radio112078 radio1, AudioItem audioitem) {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio112078.clearPendingItem(radio);
        Radio112078.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio112078.clearTrackInfoScrollY(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
