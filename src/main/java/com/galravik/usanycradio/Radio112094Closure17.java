/*
 * Shows the track-info dialog for one item without any looked-up details. It clears the pending
 * item and info task, sets only the title and description, resets the scroll, then shows dialog 2,
 * matching Radio112094Closure16's null-details case.
 */
package com.galravik.usanycradio;

final class Radio112094Closure17 implements Runnable {
	final Radio112094 owner;
	final AudioItem item;
	
	Radio112094Closure17(Radio112094 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
		}

    @Override
    public final void run() {
    	owner.removeDialog(3);
       	Radio112094.clearPendingItem(owner);
       	Radio112094.clearTrackInfoTask(owner);
       	owner.trackInfoTitle = item.title;
       	owner.trackInfoArtist = "";
       	owner.trackInfoAlbum = "";
       	owner.trackInfoYear = "";
       	owner.trackInfoShoutcast = "";
       	owner.trackInfoDescription = item.description;
       	Radio112094.clearTrackInfoScrollY(owner);
       	owner.showingTrackInfo = true;
       	owner.showDialog(2);
    }
}
