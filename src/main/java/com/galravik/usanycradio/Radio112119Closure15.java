/*
 * Forwards a ShoutcastInfoTask's outcome for one AudioItem to a Radio112119: a result goes to
 * showTrackInfo, and error text for two codes is stored on the radio.
 */
package com.galravik.usanycradio;

final class Radio112119Closure15 implements ShoutcastInfoTask.ResultListener {
    final Radio112119 radio;
    final AudioItem item;

    Radio112119Closure15(final Radio112119 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo trackInfo) {
        // Passes along the item captured at construction with the result.
        Radio112119.showTrackInfo(radio, item, trackInfo);
    }

    @Override
    public final void onError(final String html, final int responseCode) {
        // keep the response text for these two error codes
        if (responseCode == -3 || responseCode == -1) {
            radio.lastBadHtml = html;
        }
    }
}
