/*
 * Receives the outcome of a ShoutcastInfoTask for one AudioItem on behalf of a Radio112077: a
 * result goes to the outer's static showTrackInfo together with the item.
 */
package com.galravik.usanycradio;

final class Radio112077Closure15 implements ShoutcastInfoTask.ResultListener {
    final Radio112077 outer;
    final AudioItem audioItem;

    Radio112077Closure15(Radio112077 radio112077, AudioItem audioItem) {
        this.outer = radio112077;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(TrackInfo result) {
        Radio112077.showTrackInfo(this.outer, this.audioItem, result);
    }

    @Override
    public final void onError(String html, int fetchStatus) {
        // Only statuses -3 and -1 keep the returned html in lastPageHtml; any other error status
        // is ignored.
        if (fetchStatus == -3 || fetchStatus == -1) {
            this.outer.lastPageHtml = html;
        }
    }
}
