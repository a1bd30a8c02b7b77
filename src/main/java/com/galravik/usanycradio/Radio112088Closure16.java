/*
 * Callback that shows the track info dialog for the captured item once the details lookup answers.
 * It removes dialog 3, clears the pending item and task, fills the radio's trackInfo fields,
 * resets the scroll position and shows dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112088Closure16 implements TrackInfoCallback {
    final Radio112088 radio;
    final AudioItem item;

    Radio112088Closure16(Radio112088 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        radio.removeDialog(3);
        Radio112088.clearPendingItem(radio);
        radio.trackInfoTitle = item.title;
        // With no details, artist, album and year become empty strings, so the dialog still shows
        // the item's title and description.
        if (details != null) {
            radio.trackInfoArtist = details.artist;
            radio.trackInfoAlbum = details.album;
            radio.trackInfoYear = details.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio112088.clearTrackInfoScrollY(radio);
        radio.showingTrackInfo = true;
        Radio112088.clearTrackInfoTask(radio);
        radio.showDialog(2);
    }
}
