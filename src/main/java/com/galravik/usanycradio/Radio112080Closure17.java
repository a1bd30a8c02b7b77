/*
 * Runnable that swaps dialog 3 for dialog 2, filling the owner's track-info fields from an
 * AudioItem after clearing its pending item, info task and scroll offset.
 */
package com.galravik.usanycradio;

final class Radio112080Closure17 implements Runnable {

    final Radio112080 owner;
    final AudioItem item;

    Radio112080Closure17(Radio112080 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio112080.clearPendingItem(owner);
        Radio112080.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        // Fields the item does not supply are blanked, so values from an earlier track are not
        // shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio112080.clearTrackInfoScrollY(owner);
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }
}
