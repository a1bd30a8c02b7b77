/*
 * Result listener for a ShoutcastInfoTask that passes track info, along with the captured radio
 * and item, to Radio112088.showTrackInfo.
 */
package com.galravik.usanycradio;

final class Radio112088Closure15 implements ShoutcastInfoTask.ResultListener {
    final Radio112088 radio;
    final AudioItem item;

    Radio112088Closure15(Radio112088 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo info) {
        Radio112088.showTrackInfo(radio, item, info);
    }

    @Override
    public final void onError(String html, int errno) {
        // Remember the HTML for these two result codes.
        if (errno == -3 || errno == -1) {
            radio.lastBadHtml = html;
        }
    }
}
