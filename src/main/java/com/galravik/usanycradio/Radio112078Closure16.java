/*
 * Receives track details for one audio item. It closes dialog 3, clears the pending item and task,
 * and fills the screen's track-info fields from the item and the details. It then resets the
 * scroll position and opens dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112078Closure16 implements TrackInfoCallback {
    final Radio112078 radio;
    final AudioItem item;

    Radio112078Closure16(Radio112078 radio1, AudioItem audioitem) {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackdetails) {
        radio.removeDialog(3);
        Radio112078.clearPendingItem(radio);
        radio.trackInfoTitle = item.title;
        if (trackdetails != null) {
            radio.trackInfoArtist = trackdetails.artist;
            radio.trackInfoAlbum = trackdetails.album;
            radio.trackInfoYear = trackdetails.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio112078.clearTrackInfoScrollY(radio);
        radio.showingTrackInfo = true;
        Radio112078.clearTrackInfoTask(radio);
        radio.showDialog(2);
    }
}
