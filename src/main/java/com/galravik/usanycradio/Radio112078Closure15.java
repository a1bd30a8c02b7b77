/*
 * Passes a Shoutcast info result for one audio item on to Radio112078.showTrackInfo. When the
 * error code is -3 or -1, it stores the error text in the screen's lastBadHtml.
 */
package com.galravik.usanycradio;

final class Radio112078Closure15 implements ShoutcastInfoTask.ResultListener {
    final Radio112078 radio;
    final AudioItem item;

    Radio112078Closure15(Radio112078 radio1, AudioItem audioitem) {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo trackinfo) {
        Radio112078.showTrackInfo(radio, item, trackinfo);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            radio.lastBadHtml = s;
        }
    }
}
