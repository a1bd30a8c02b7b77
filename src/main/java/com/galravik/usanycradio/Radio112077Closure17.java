/*
 * Shows dialog 2 for one AudioItem using only its title and description. It closes dialog 3,
 * clears the pending item and task, and blanks the other track fields.
 */
package com.galravik.usanycradio;

final class Radio112077Closure17 implements Runnable {
    final Radio112077 outer;
    final AudioItem audioItem;

    Radio112077Closure17(Radio112077 radio112077, AudioItem audioItem) {
        this.outer = radio112077;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Radio112077.clearPendingItem(this.outer);
        Radio112077.clearTrackInfoTask(this.outer);
        this.outer.trackTitle = this.audioItem.title;
        // No lookup result is used here, so artist, album, year and shoutcast each become an empty
        // string, matching the null-details case of the track-details callback.
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.audioItem.description;
        Radio112077.clearTrackInfoScrollY(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
