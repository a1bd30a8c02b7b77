/*
 * Result listener for fetching track info for one item. Results go to Radio112084.showTrackInfo,
 * and for error codes -1 and -3 the error text is kept in radio.lastHtml.
 */
package com.galravik.usanycradio;

final class Radio112084Closure15
    implements ShoutcastInfoTask.ResultListener
{

    Radio112084Closure15(Radio112084 param1, AudioItem audioitem)
    {
        radio = param1;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            radio.lastHtml = s;
    }

    @Override
    public final void onResult(TrackInfo trackinfo)
    {
        Radio112084.showTrackInfo(radio, item, trackinfo);
    }

    final Radio112084 radio;
    final AudioItem item;
}
