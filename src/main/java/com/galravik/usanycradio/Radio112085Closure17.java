/*
 * Shows the track-info dialog for one item with only its title and description, leaving the
 * artist, album, year and Shoutcast fields empty. Before filling them it closes dialog 3 and
 * clears the owner's pending item and track-info task, then it resets the scroll and opens dialog
 * 2.
 */
package com.galravik.usanycradio;

final class Radio112085Closure17 implements Runnable {
    final AudioItem item;
    final Radio112085 owner;

    Radio112085Closure17(Radio112085 owner, AudioItem item) {
        this.item = item;
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio112085.clearPendingItem(owner);
        Radio112085.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio112085.clearTrackInfoScrollY(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
