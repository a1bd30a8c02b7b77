/*
 * Relays the outcome of a ShoutcastInfoTask to a Radio112080, passing a result to
 * Radio112080.showTrackInfo with the captured item.
 */
package com.galravik.usanycradio;

final class Radio112080Closure15 implements ShoutcastInfoTask.ResultListener {

    final Radio112080 owner;
    final AudioItem item;

    Radio112080Closure15(Radio112080 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        Radio112080.showTrackInfo(owner, item, trackInfo);
    }

    @Override
    public final void onError(String message, int responseCode) {
        // Only codes -3 and -1 keep the message, in lastBadHtml; other errors are dropped.
        if (responseCode == -3 || responseCode == -1) {
            owner.lastBadHtml = message;
        }
    }

}
