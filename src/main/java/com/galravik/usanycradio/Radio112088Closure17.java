/*
 * Runnable that shows the track info dialog for the captured item without looking up any details.
 * It removes dialog 3, clears the pending item and task, fills only the title and description,
 * resets the scroll position and shows dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112088Closure17 implements Runnable {
    final Radio112088 radio;
    final AudioItem item;

    Radio112088Closure17(Radio112088 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio112088.clearPendingItem(radio);
        Radio112088.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast text are emptied so that values from an earlier item
        // do not show up in the dialog.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio112088.clearTrackInfoScrollY(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
