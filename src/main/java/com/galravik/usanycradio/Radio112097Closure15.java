package com.galravik.usanycradio;

/*
 * Passes fetched track information to the activity and remembers URLs whose fetch failed.
 */
final class Radio112097Closure15 implements ShoutcastInfoTask.ResultListener
{
    final Radio112097 owner;
    final AudioItem   item;


    Radio112097Closure15(Radio112097 radio_112097, AudioItem item)
    {
        super();
        owner = radio_112097;
        this.item = item;
    }


    @Override
    public final void onResult(final TrackInfo info)
    {
        Radio112097.showTrackInfo(owner, item, info);
    }

    @Override
    public final void onError(final String url, final int responseCode)
    {
        // Only response codes -3 and -1 record the URL. Every other error is ignored.
        if (responseCode == -3 || responseCode == -1)
            {
            // Remember the URL that failed
            owner.lastBadUrl = url;
            }
    }
}
