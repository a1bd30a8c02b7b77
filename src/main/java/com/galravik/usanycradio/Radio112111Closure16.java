/*
 * Handles track details for one item. It closes dialog 3, clears the pending item and the
 * track-info task, and fills the owner's track-info fields, using blank artist, album and year
 * when the details are null and always a blank shoutcast field. It then resets the scroll
 * position, marks track info as showing and opens dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112111Closure16 implements TrackInfoCallback {
	final Radio112111 owner;
	final AudioItem item;

	Radio112111Closure16(final Radio112111 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(final TrackDetails trackDetails) {

    	owner.removeDialog(3);
    	Radio112111.clearPendingItem(owner);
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
    	Radio112111.clearTrackInfoScrollY(owner);
		owner.showingTrackInfo = true;
		Radio112111.clearTrackInfoTask(owner);
        owner.showDialog(2);

    }

}
