/*
 * Receives track details for an item, closes dialog 3, fills Radio112109's track-info fields and
 * opens dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112109Closure16 implements TrackInfoCallback {
    final Radio112109 main;
    final AudioItem item;

    Radio112109Closure16(Radio112109 radio, AudioItem audioItem) {
        main = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        main.removeDialog(3);
        Radio112109.clearPendingItem(main);

        main.trackInfoTitle = item.title;
        // With null details, artist, album and year are set to "" so values from an earlier item
        // are not shown.
        if (null != details) {
            main.trackInfoArtist = details.artist;
            main.trackInfoAlbum = details.album;
            main.trackInfoYear = details.year;
        } else {
            main.trackInfoArtist = "";
            main.trackInfoAlbum = "";
            main.trackInfoYear = "";
        }
        // The Shoutcast field is always blank on this path, and the description comes from the
        // item.
        main.trackInfoShoutcast = "";
        main.trackInfoDescription = item.description;

        Radio112109.clearTrackInfoScrollY(main);
        main.showingTrackInfo = true;
        Radio112109.clearTrackInfoTask(main);
        main.showDialog(2);
    }
}
