/*
 * Receives a ShoutcastInfoTask outcome for one AudioItem: a result goes to
 * Radio112113.showTrackInfo, failure codes -3 and -1 store the message in the radio's
 * lastFailedUrl, and other codes are ignored.
 */
package com.galravik.usanycradio;

final class Radio112113Closure15 implements ShoutcastInfoTask.ResultListener {
    final Radio112113 radio;
    final AudioItem item;

    Radio112113Closure15(Radio112113 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo results) {
        Radio112113.showTrackInfo(this.radio, this.item, results);
    }

    @Override
    public final void onError(String message, int failureCode) {
        switch (failureCode) {
            case -3:
            case -1:
                this.radio.lastFailedUrl = message;
            default:
        }
    }
}
