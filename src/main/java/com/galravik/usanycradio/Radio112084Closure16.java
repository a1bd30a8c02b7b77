/*
 * Callback that fills the track-info fields on radio for one item from the fetched details, after
 * removing dialog 3 and clearing the pending item. It then opens dialog 2 with the scroll position
 * reset.
 */
package com.galravik.usanycradio;

final class Radio112084Closure16
    implements TrackInfoCallback
{

    Radio112084Closure16(Radio112084 param1, AudioItem audioitem)
    {
        radio = param1;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackdetails)
    {
        radio.removeDialog(3);
        Radio112084.clearPendingItem(radio);
        radio.trackInfoTitle = item.title;
        // Null details still open the dialog, with empty artist, album and year, so the item's
        // title and description are always shown.
        if(trackdetails != null)
        {
            radio.trackInfoArtist = trackdetails.artist;
            radio.trackInfoAlbum = trackdetails.album;
            radio.trackInfoYear = trackdetails.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio112084.clearTrackInfoScrollY(radio);
        radio.showingTrackInfo = true;
        Radio112084.clearTrackInfoTask(radio);
        radio.showDialog(2);
    }

    final Radio112084 radio;
    final AudioItem item;
}
