/*
 * Callback for fetched track details. It closes dialog 3, clears the owner's pending item, and
 * fills the track-info fields, using blanks when the details are null. It then resets scroll and
 * task state and shows dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112087Closure16 implements TrackInfoCallback {
	final Radio112087 owner;
	final AudioItem item;
	
	Radio112087Closure16(Radio112087 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackDetails(TrackDetails trackInfo) {
		owner.removeDialog(3);
		Radio112087.clearPendingItem(owner);
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio112087.clearTrackInfoScrollY(owner);
		owner.showingTrackInfo = true;
		Radio112087.clearTrackInfoTask(owner);
		// Every field is set before this call, so dialog 2 opens with this item's data.
		owner.showDialog(2);	
	}
}
