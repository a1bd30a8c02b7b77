/*
 * Listens for the result of a Shoutcast info lookup on one audio item: a result goes to
 * Radio112085.showTrackInfo with the owner and the item, and error codes -3 and -1 keep the
 * returned HTML on the owner.
 */
package com.galravik.usanycradio;

final class Radio112085Closure15 implements ShoutcastInfoTask.ResultListener {
    final AudioItem item;
    final Radio112085 owner;

    Radio112085Closure15(Radio112085 owner, AudioItem item) {
        this.item = item;
        this.owner = owner;
    }

    @Override
    public final void onResult(TrackInfo scTrackInfo) {
        Radio112085.showTrackInfo(owner, item, scTrackInfo);
    }
    @Override
    public final void onError(String html, int responseCode) {
        // Other error codes are dropped without touching the owner.
        if (responseCode == -3 || responseCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
