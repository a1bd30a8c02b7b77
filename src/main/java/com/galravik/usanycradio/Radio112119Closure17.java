/*
 * Runnable that shows dialog 2 for an item without any track details, closing dialog 3 and
 * clearing the pending item and task first.
 */
package com.galravik.usanycradio;

final class Radio112119Closure17 implements Runnable {
    final Radio112119 radio;
    final AudioItem item;

    Radio112119Closure17(final Radio112119 radio, final AudioItem item_) {
        this.radio = radio;
        item = item_;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio112119.clearPendingItem(radio);
        Radio112119.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        // Detail fields are blanked so nothing from a previously shown track remains.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio112119.clearTrackInfoScrollY(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
