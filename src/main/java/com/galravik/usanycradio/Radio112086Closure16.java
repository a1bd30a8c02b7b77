/*
 * Callback for track details of one item: it closes dialog 3, clears the pending item and
 * track-info task, fills the radio's track-info fields from the item and result, then opens dialog
 * 2.
 */
package com.galravik.usanycradio;

final class Radio112086Closure16 implements TrackInfoCallback {
    final Radio112086 radio;
    final AudioItem item;

    Radio112086Closure16(Radio112086 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackResult)
    {
        radio.removeDialog(3);

        Radio112086.clearPendingItem(radio);
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (trackResult != null)
        {
            radio.trackInfoArtist = trackResult.artist;
            radio.trackInfoAlbum  = trackResult.album;
            radio.trackInfoYear   = trackResult.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum  = "";
            radio.trackInfoYear   = "";
        }
        radio.trackInfoShoutcast  = "";
        radio.trackInfoDescription = item.description;
        Radio112086.clearTrackInfoScrollY(radio);
        radio.showingTrackInfo = true;
        Radio112086.clearTrackInfoTask(radio);
        radio.showDialog(2);
    }
}
