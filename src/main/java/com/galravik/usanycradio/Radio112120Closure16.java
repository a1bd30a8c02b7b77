/*
 * Handles track details for one audio item. It dismisses dialog 3, clears the pending item and the
 * task, fills the activity's track-info fields and shows dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112120Closure16 implements TrackInfoCallback {
    final Radio112120 radio;
    final AudioItem item;

    Radio112120Closure16(Radio112120 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        radio.removeDialog(3);
        Radio112120.clearPendingItem(radio);
        radio.trackInfoTitle = this.item.title;
        // Null details still open the dialog, with artist, album and year set to empty strings;
        // the Shoutcast field is cleared in both cases.
        if (trackDetails != null) {
            radio.trackInfoArtist = trackDetails.artist;
            radio.trackInfoAlbum = trackDetails.album;
            radio.trackInfoYear = trackDetails.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        Radio112120.clearTrackInfoScrollY(radio);
        radio.showingTrackInfo = true;
        Radio112120.clearTrackInfoTask(radio);
        radio.showDialog(2);
    }
}
