/*
 * Receives the result of a ShoutcastInfoTask for one item and passes it, with the stored radio, to
 * Radio112086.showTrackInfo.
 */
package com.galravik.usanycradio;

final class Radio112086Closure15 implements ShoutcastInfoTask.ResultListener {

    final Radio112086 radio;
    final AudioItem item;

    Radio112086Closure15(Radio112086 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void onResult(TrackInfo info) {
        Radio112086.showTrackInfo(radio, item, info);
    }

    @Override
    public final void onError(String badHtml, int nextAttempt) {
        // Only attempt codes -3 and -1 store the returned HTML on the radio; other codes are
        // ignored.
        if (nextAttempt == -3 ||
                nextAttempt == -1)
            radio.lastBadHtml = badHtml;
    }

}
