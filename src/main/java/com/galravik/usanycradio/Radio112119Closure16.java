/*
 * Callback run when a track-details lookup finishes: it closes dialog 3, clears the radio's
 * pending item and track-info task, fills the track-info fields from the item and the details,
 * then shows dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112119Closure16 implements TrackInfoCallback {
    final Radio112119 radio;
    final AudioItem item;

    Radio112119Closure16(final Radio112119 radio, final AudioItem item_) {
        this.radio = radio;
        item = item_;
    }

    @Override
    public final void onTrackDetails(final TrackDetails trackDetails) {
        radio.removeDialog(3);
        Radio112119.clearPendingItem(radio);
        radio.trackInfoTitle = item.title;
        // Null details leave artist, album and year as empty strings, so the dialog never shows
        // values from an earlier track.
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
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio112119.clearTrackInfoScrollY(radio);
        radio.showingTrackInfo = true;

        Radio112119.clearTrackInfoTask(radio);

        radio.showDialog(2);
    }
}
