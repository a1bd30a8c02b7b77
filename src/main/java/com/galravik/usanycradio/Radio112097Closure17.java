/*
 * Fills the owner's track fields from the item's title and description alone, blanking artist,
 * album, year and Shoutcast, and then shows dialog 2.
 */
package com.galravik.usanycradio;

/**
 * Displays the track information using only the item's title and description.
 */
final class Radio112097Closure17 implements Runnable
{
    final Radio112097 owner;
    final AudioItem   item;


    Radio112097Closure17(Radio112097 radio_112097, AudioItem item)
    {
        super();
        owner = radio_112097;
        this.item = item;
    }


    @Override
    public final void run()
    {
        owner.removeDialog(3);

        Radio112097.clearPendingItem(owner);
        Radio112097.clearTrackInfoTask(owner);

        // Unlike Radio112097Closure16, no fetched details are consulted; every field other than
        // title and description is set to an empty string.
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;

        Radio112097.clearTrackInfoScrollY(owner);

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
