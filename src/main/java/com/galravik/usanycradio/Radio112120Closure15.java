/*
 * Receives the result of a Shoutcast info lookup for one audio item: a result goes to the
 * activity's track-info display, and the returned HTML is kept on the activity only for error
 * levels -3 and -1.
 */
package com.galravik.usanycradio;

final class Radio112120Closure15 implements ShoutcastInfoTask.ResultListener {
    final com.galravik.usanycradio.Radio112120 radio;
    final com.galravik.usanycradio.AudioItem item;

    Radio112120Closure15(com.galravik.usanycradio.Radio112120 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onResult(TrackInfo trackInfo) {
        Radio112120.showTrackInfo(radio, this.item, trackInfo);
    }

    @Override
    public final void onError(String errorHtml, int errorLevel) {
        if (errorLevel == -3 || errorLevel == -1) {
            radio.lastBadHtml = errorHtml;
        }
    }
}
