/*
 * Shows track info using only the item's title and description, blanking artist, album, year and
 * Shoutcast so values from a previous lookup don't appear, then replaces dialog 3 with dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112114Closure17 implements Runnable {
    final Radio112114 radio;
    final AudioItem item;
    Radio112114Closure17(Radio112114 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio112114.clearPendingItem(radio);
        Radio112114.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist =  "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio112114.clearTrackInfoScrollY(radio);
        radio.showingTrackInfo = true;

        radio.showDialog(2);
    }
}
