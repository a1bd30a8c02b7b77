/*
 * Passes track info for one AudioItem to Radio112099.showTrackInfo; on errors with status -3 or -1
 * it stores the error string as the target's lastBadUrl.
 */
package com.galravik.usanycradio;

final class Radio112099Closure15 implements ShoutcastInfoTask.ResultListener {

    @Override
    public final void onResult(TrackInfo trackInfo) {
        Radio112099.showTrackInfo(target, item, trackInfo);
    }

    @Override
    public final void onError(String error, int status) {
        if (status == -3 || status == -1) {
            target.lastBadUrl = error;
        }
    }

    Radio112099Closure15(Radio112099 radio112099, AudioItem audioitem) {
        target = radio112099;
        item = audioitem;
    }

    final Radio112099 target;
    final AudioItem item;
}
