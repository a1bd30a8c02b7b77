/*
 * Receives track details for one AudioItem. It closes dialog 3 and clears the outer's pending item
 * and track-info task, then fills the outer's track fields from the item and the details. It
 * resets the scroll position and opens dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112077Closure16 implements TrackInfoCallback {
    final Radio112077 outer;
    final AudioItem audioItem;

    Radio112077Closure16(Radio112077 radio112077, AudioItem audioItem) {
        this.outer = radio112077;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        this.outer.removeDialog(3);
        Radio112077.clearPendingItem(this.outer);
        this.outer.trackTitle = this.audioItem.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings.
        if (trackDetails != null) {
            this.outer.trackArtist = trackDetails.artist;
            this.outer.trackAlbum = trackDetails.album;
            this.outer.trackYear = trackDetails.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        // Shoutcast text is always blanked on this path; title and description come from the item
        // itself.
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.audioItem.description;
        Radio112077.clearTrackInfoScrollY(this.outer);
        this.outer.showingTrackInfo = true;
        Radio112077.clearTrackInfoTask(this.outer);
        this.outer.showDialog(2);
    }
}
