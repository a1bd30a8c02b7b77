/*
 * Fills the activity's track info fields from the item and the looked-up details, resets the
 * scroll position and task, then replaces dialog 3 with dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112114Closure16 implements TrackInfoCallback {
    final Radio112114 radio;
    final AudioItem item;
    Radio112114Closure16(Radio112114 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        radio.removeDialog(3);
        Radio112114.clearPendingItem(radio);
        // Re-use these fields to display in the track info dialog
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog; artist, album and year become empty strings so
        // values from an earlier lookup are not shown.
        if (trackDetails != null) {
            radio.trackInfoArtist = trackDetails.artist;
            radio.trackInfoAlbum = trackDetails.album;
            radio.trackInfoYear = trackDetails.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is cleared on this path whether or not details arrived.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio112114.clearTrackInfoScrollY(radio);
        radio.showingTrackInfo = true;
        Radio112114.clearTrackInfoTask(radio);
        radio.showDialog(2);
    }
}
