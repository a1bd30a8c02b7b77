/*
 * When track details arrive for one item, removes dialog 3, clears the pending item and task,
 * fills the owner's track-info fields, resets the scroll position and shows dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112083Closure16 implements TrackInfoCallback {
    final Radio112083 owner;
    final AudioItem item;
    
    Radio112083Closure16(final Radio112083 theOwner, final AudioItem theItem) {
        owner = theOwner;
        item = theItem;
    }
    
    @Override
    public final void onTrackDetails(final TrackDetails details) {
        owner.removeDialog(3);
        Radio112083.clearPendingItem(owner);
        owner.trackInfoTitle = item.title;
        // Null details still open the dialog, with artist, album and year blanked and only title
        // and description taken from the item.
        if (details != null) {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio112083.clearTrackInfoScrollY(owner);
        owner.showingTrackInfo = true;
        Radio112083.clearTrackInfoTask(owner);
        owner.showDialog(2);
    }
}
