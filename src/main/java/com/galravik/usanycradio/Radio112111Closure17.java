/*
 * Runnable that closes dialog 3, clears the pending item and the track-info task, and opens dialog
 * 2 for the item. Only its title and description are shown; the artist, album, year and shoutcast
 * fields are left blank.
 */
package com.galravik.usanycradio;

final class Radio112111Closure17 implements Runnable {

	final Radio112111 owner;
	final AudioItem item;

	Radio112111Closure17(final Radio112111 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {

    	owner.removeDialog(3);
		Radio112111.clearPendingItem(owner);
		Radio112111.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	Radio112111.clearTrackInfoScrollY(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);

    }
}
