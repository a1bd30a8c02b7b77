/*
 * When run, removes dialog 3, clears the pending item and track-info task, then shows dialog 2 for
 * one item with only its title and description, blanking artist, album, year and Shoutcast text.
 */
package com.galravik.usanycradio;

final class Radio112083Closure17 implements Runnable {
    final Radio112083 owner;
    final AudioItem item;
    
    Radio112083Closure17(final Radio112083 theOwner, final AudioItem theItem) {
        owner = theOwner;
        item = theItem;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio112083.clearPendingItem(owner);
        Radio112083.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio112083.clearTrackInfoScrollY(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
