/*
 * Fills the activity's info fields for one item from looked-up track details, then clears the
 * pending item and lookup task, resets the scroll position and swaps dialog 3 for dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112082Closure16 implements TrackInfoCallback {
    final Radio112082 activity;
    final AudioItem item;

    Radio112082Closure16(Radio112082 radio, AudioItem audioItem)
    {
        activity = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails result)
    {
        activity.removeDialog(3);
        Radio112082.clearPendingItem(activity);
        activity.infoTitle = item.title;
        // A null result still opens the info view, with empty artist, album and year beside the
        // item's own title and description.
        if (result != null)
        {
            activity.infoArtist = result.artist;
            activity.infoAlbum = result.album;
            activity.infoYear = result.year;
        }
        else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Radio112082.clearTrackInfoScrollY(activity);
        activity.showingTrackInfo = true;
        Radio112082.clearTrackInfoTask(activity);
        activity.showDialog(2);
    }
}
