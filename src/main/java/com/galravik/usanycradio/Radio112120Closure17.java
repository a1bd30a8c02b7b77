/*
 * Dismisses dialog 3 and clears the pending item and the task. It then fills the activity's
 * track-info fields from the item alone, leaving artist, album, year and Shoutcast text empty, and
 * shows dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112120Closure17 implements Runnable {
    final com.galravik.usanycradio.Radio112120 radio;
    final AudioItem item;

    Radio112120Closure17(Radio112120 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio112120.clearPendingItem(radio);
        Radio112120.clearTrackInfoTask(radio);
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        Radio112120.clearTrackInfoScrollY(radio);
        // The flag is set before showDialog, in the same order as the track-details callback.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
