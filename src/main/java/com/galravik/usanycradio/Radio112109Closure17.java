/*
 * Shows the track-info dialog for an item using only its title and description, with artist,
 * album, year and Shoutcast blanked.
 */
package com.galravik.usanycradio;

final class Radio112109Closure17 implements Runnable {
    final Radio112109 main;
    final AudioItem item;

    Radio112109Closure17(Radio112109 radio, AudioItem audioItem) {
        main = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        main.removeDialog(3);
        // The pending item and task are cleared before the fields are filled and dialog 2 opens.
        Radio112109.clearPendingItem(main);
        Radio112109.clearTrackInfoTask(main);

        main.trackInfoTitle = item.title;
        main.trackInfoArtist = "";
        main.trackInfoAlbum = "";
        main.trackInfoYear = "";
        main.trackInfoShoutcast = "";
        main.trackInfoDescription = item.description;

        Radio112109.clearTrackInfoScrollY(main);
        main.showingTrackInfo = true;
        main.showDialog(2);
    }
}
