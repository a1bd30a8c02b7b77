/*
 * Shows track info for one item without any lookup: it closes dialog 3, clears the pending item
 * and task, sets every detail field except title and description to empty, and opens dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112086Closure17 implements Runnable {

    final Radio112086 radio;
    final AudioItem item;

    Radio112086Closure17(Radio112086 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio112086.clearPendingItem(radio);
        Radio112086.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum  = "";
        radio.trackInfoYear   = "";
        radio.trackInfoShoutcast  = "";
        radio.trackInfoDescription = item.description;
        Radio112086.clearTrackInfoScrollY(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
