/*
 * Handles track details for one AudioItem: it removes dialog 3, clears the pending item, fills the
 * track-info fields from the item and the details, resets the scroll position and the task, marks
 * track info as shown, then opens dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112089Closure16 implements TrackInfoCallback {
    final AudioItem audioItem;
    final Radio112089 radio;

    Radio112089Closure16(Radio112089 radio112089, AudioItem audioItem) {
        this.radio = radio112089;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackInfo) {
        this.radio.removeDialog(3);
        Radio112089.clearPendingItem(this.radio);
        this.radio.trackInfoTitle = this.audioItem.title;
        // Null details blank the artist, album and year, so no values from an earlier track are
        // left in these fields.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.audioItem.description;
        Radio112089.clearTrackInfoScrollY(this.radio);
        this.radio.showingTrackInfo = true;
        Radio112089.clearTrackInfoTask(this.radio);
        this.radio.showDialog(2);
    }
}
