/*
 * Runnable that shows dialog 2 for an item without fetched details. It closes dialog 3, clears the
 * pending item and task, and keeps only the item's title and description, blanking the other
 * fields.
 */
package com.galravik.usanycradio;

final class Radio112087Closure17 implements Runnable {
	final Radio112087 owner;
	final AudioItem item;
	
	Radio112087Closure17(Radio112087 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio112087.clearPendingItem(owner);
		Radio112087.clearTrackInfoTask(owner);

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio112087.clearTrackInfoScrollY(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
