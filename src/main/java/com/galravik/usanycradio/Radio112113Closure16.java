/*
 * Fills the Radio112113 track-info fields for one AudioItem and then shows dialog 2 after removing
 * dialog 3. Title and description come from the item, while artist, album and year come from the
 * TrackDetails, or are empty strings when it is null. The pending item, scroll Y and task are
 * cleared, and the Shoutcast field is blanked.
 */
package com.galravik.usanycradio;

final class Radio112113Closure16 implements TrackInfoCallback {
    final Radio112113 radio;
    final AudioItem item;

    Radio112113Closure16(Radio112113 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails track) {
        this.radio.removeDialog(3);
        Radio112113.clearPendingItem(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (track != null) {
            this.radio.trackInfoArtist = track.artist;
            this.radio.trackInfoAlbum = track.album;
            this.radio.trackInfoYear = track.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio112113.clearTrackInfoScrollY(this.radio);
        this.radio.showingTrackInfo = true;
        Radio112113.clearTrackInfoTask(this.radio);
        this.radio.showDialog(2);
    }
}
