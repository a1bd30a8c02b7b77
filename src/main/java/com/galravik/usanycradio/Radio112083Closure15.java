/*
 * Receives the result of a Shoutcast track-info lookup for one audio item: shows the info on
 * success, and on error keeps the returned HTML on the owner only for status codes -3 and -1.
 */
package com.galravik.usanycradio;

final class Radio112083Closure15 implements ShoutcastInfoTask.ResultListener {
    final Radio112083 owner;
    final AudioItem item;
    
    Radio112083Closure15(final Radio112083 theOwner, final AudioItem theItem) {
        owner = theOwner;
        item = theItem;
    }
    
    @Override
    public final void onResult(final TrackInfo info) {
        Radio112083.showTrackInfo(owner, item, info);
    }

    @Override
    public final void onError(final String html, final int httpStatus) {
        if ((httpStatus == -3) || (httpStatus == -1)) {
            owner.lastBadHtml = html;
        }
    }
}
