/*
 * Copies track details for a captured AudioItem into the owner's track-info fields, then swaps the
 * owner's dialog 3 for dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112080Closure16 implements TrackInfoCallback {

    final Radio112080 owner;
    final AudioItem item;

    Radio112080Closure16(Radio112080 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        owner.removeDialog(3);
        Radio112080.clearPendingItem(owner);
        owner.trackInfoTitle = item.title;
        if (trackDetails != null) {
            owner.trackInfoArtist = trackDetails.artist;
            owner.trackInfoAlbum = trackDetails.album;
            owner.trackInfoYear = trackDetails.year;
        }
        else {
            // Without details, artist, album and year are blanked, so values from a previously
            // shown track do not remain.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio112080.clearTrackInfoScrollY(owner);
        owner.trackInfoShowing = true;
        Radio112080.clearTrackInfoTask(owner);
        owner.showDialog(2);
    }
}
