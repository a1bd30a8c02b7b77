/*
 * Callback that fills the target's track-info fields from the item and the received details,
 * clears pending state, and then shows dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112099Closure16 implements TrackInfoCallback {

	@Override
	public final void onTrackDetails(TrackDetails trackdetails) {
		// Dialog 3 is removed and the pending item cleared before any field is set.
		target.removeDialog(3);
		Radio112099.clearPendingItem(target);
		target.trackInfoTitle = item.title;
		// Null details blank artist, album and year so values from an earlier track do not remain.
		if (trackdetails != null) {
			target.trackInfoArtist = trackdetails.artist;
			target.trackInfoAlbum = trackdetails.album;
			target.trackInfoYear = trackdetails.year;
		} else {
			target.trackInfoArtist = "";
			target.trackInfoAlbum = "";
			target.trackInfoYear = "";
		}
		target.trackInfoShoutcast = "";
		target.trackInfoDescription = item.description;
		Radio112099.clearTrackInfoScrollY(target);
		target.showingTrackInfo = true;
		Radio112099.clearTrackInfoTask(target);
		// Runs only after every trackInfo field and the scroll position are set.
		target.showDialog(2);
	}

	Radio112099Closure16(Radio112099 radio112099, AudioItem audioitem) {
		target = radio112099;
		item = audioitem;
	}

	final Radio112099 target;
	final AudioItem item;
}
