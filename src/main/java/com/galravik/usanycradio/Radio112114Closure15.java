package com.galravik.usanycradio;

// Receives the result of a track info lookup for an item
final class Radio112114Closure15 implements ShoutcastInfoTask.ResultListener {

    final Radio112114 radio;
    final AudioItem item;
    Radio112114Closure15(Radio112114 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    // Pass the result on to the activity
    @Override
    public final void onResult(TrackInfo trackInfo) {
        Radio112114.showTrackInfo(radio, item, trackInfo);
    }

    @Override
    public final void onError(String badHtml, int flag) {
        // Only flags -3 and -1 keep the bad HTML for later. Other error flags are ignored.
        if (flag == -3
                || flag == -1)  {
            radio.lastBadHtml = badHtml;
        }
    }
}
