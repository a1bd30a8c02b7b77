/*
 * Callback that clears the owner's pending item and track-info task, fills its track fields from
 * the item and any fetched details, and then shows dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112097Closure16 implements TrackInfoCallback
{
    final Radio112097 owner;
    final AudioItem   item;


    Radio112097Closure16(Radio112097 radio_112097, AudioItem item)
    {
        super();
        owner = radio_112097;
        this.item = item;
    }


    @Override
    public final void onTrackDetails(final TrackDetails trackDetails)
    {
        owner.removeDialog(3);

        Radio112097.clearPendingItem(owner);

        // Without track details the fields are left empty
        owner.trackTitle = item.title;
        // A null trackDetails still shows the dialog, with artist, album and year set to empty
        // strings rather than left from an earlier track.
        if (trackDetails != null)
            {
            owner.trackArtist = trackDetails.artist;
            owner.trackAlbum = trackDetails.album;
            owner.trackYear = trackDetails.year;
            }
        else
            {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
            }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;

        Radio112097.clearTrackInfoScrollY(owner);

        owner.showingTrackInfo = true;

        Radio112097.clearTrackInfoTask(owner);

        owner.showDialog(2);
    }
}
