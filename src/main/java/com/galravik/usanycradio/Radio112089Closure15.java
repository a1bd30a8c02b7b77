/*
 * Forwards a successful ShoutcastInfoTask result, with its AudioItem, to
 * Radio112089.showTrackInfo; on error, only codes -3 and -1 store the raw result in lastBadHtml,
 * and other codes are ignored.
 */
package com.galravik.usanycradio;

final class Radio112089Closure15 implements ShoutcastInfoTask.ResultListener {
    final AudioItem audioItem;
    final Radio112089 radio;

    Radio112089Closure15(Radio112089 radio112089, AudioItem audioItem) {
        this.radio = radio112089;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        Radio112089.showTrackInfo(this.radio, this.audioItem, trackInfo);
    }

    @Override
    public final void onError(String rawResult, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.radio.lastBadHtml = rawResult;
        }
    }
}
