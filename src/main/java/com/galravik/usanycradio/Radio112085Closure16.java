/*
 * Receives track details for one audio item. It closes dialog 3, clears the owner's pending item
 * and track-info task, fills the owner's track-info fields from the item and the details, resets
 * the scroll and shows dialog 2. When the details are null, artist, album and year become empty
 * strings, while the title and description still come from the item.
 */
package com.galravik.usanycradio;

final class Radio112085Closure16 implements TrackInfoCallback {
    final AudioItem item;
    final Radio112085 owner;

    Radio112085Closure16(Radio112085 owner, AudioItem item) {
        this.item = item;
        this.owner = owner;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        owner.removeDialog(3);
        Radio112085.clearPendingItem(owner);
        owner.trackInfoTitle = item.title;
        if (trackDetails != null) {
            owner.trackInfoArtist = trackDetails.artist;
            owner.trackInfoAlbum = trackDetails.album;
            owner.trackInfoYear = trackDetails.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio112085.clearTrackInfoScrollY(owner);
        owner.showingTrackInfo = true;
        Radio112085.clearTrackInfoTask(owner);
        owner.showDialog(2);
    }
}
