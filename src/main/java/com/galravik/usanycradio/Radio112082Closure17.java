/*
 * Opens the same track-info view as the details callback but with no lookup data. Artist, album,
 * year and comment are blank and only the item's title and description are shown. The pending item
 * and lookup task are cleared before the fields are filled.
 */
package com.galravik.usanycradio;

final class Radio112082Closure17
        implements Runnable
{
    final Radio112082 activity;
    final AudioItem item;

    Radio112082Closure17(Radio112082 radio, AudioItem audioItem)
    {
        activity = radio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Radio112082.clearPendingItem(activity);
        Radio112082.clearTrackInfoTask(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Radio112082.clearTrackInfoScrollY(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
