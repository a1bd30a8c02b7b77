/*
 * Forwards Shoutcast track-info results to Radio112109.showTrackInfo for the stored item, and
 * keeps the returned html on error.
 */
package com.galravik.usanycradio;

final class Radio112109Closure15 implements ShoutcastInfoTask.ResultListener {
    final Radio112109 main;
    final AudioItem item;

    Radio112109Closure15(Radio112109 radio, AudioItem audioItem) {
        main = radio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        Radio112109.showTrackInfo(main, item, trackInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // For any other error code the html is dropped.
        if (code == -3
                || code == -1) {
            main.lastHtml = html;
        }
    }
}
