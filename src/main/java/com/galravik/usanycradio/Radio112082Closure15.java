/*
 * Forwards one audio item's Shoutcast lookup results to its Radio112082 activity. Track info goes
 * to showTrackInfo, and the artist name is stored as djName only when the source value is -3 or
 * -1.
 */
package com.galravik.usanycradio;

final class Radio112082Closure15 implements ShoutcastInfoTask.ResultListener {
    final Radio112082 activity;
    final AudioItem item;

    Radio112082Closure15(Radio112082 radio, AudioItem audioItem)
    {
        activity = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        Radio112082.showTrackInfo(activity, item, result);
    }

    @Override
    public final void onArtistName(String DJ, int artistNameSource)
    {
        if ((artistNameSource == -3) || (artistNameSource == -1)) {
            activity.djName = DJ;
        }
    }
}
