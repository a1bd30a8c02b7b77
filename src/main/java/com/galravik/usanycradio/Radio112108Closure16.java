/*
 * Callback that fills the radio's track info fields from the fetched details and the item, then
 * swaps dialog 3 for dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112108Closure16 implements TrackInfoCallback {

	final Radio112108 radio;
	final AudioItem item;

	Radio112108Closure16(Radio112108 rad, AudioItem i) {
		radio = rad;
		item = i;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackDetails) {

		radio.removeDialog(3);
		Radio112108.clearPendingItem(radio);
		radio.trackInfoTitle = item.title;

		// A null result still opens the dialog, with artist, album and year blanked.
		if (trackDetails != null) {
			radio.trackInfoArtist = trackDetails.artist;
			radio.trackInfoAlbum = trackDetails.album;
			radio.trackInfoYear = trackDetails.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		// Shoutcast text is always cleared here.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio112108.clearTrackInfoScrollY(radio);
		radio.showingTrackInfo = true;
		Radio112108.clearTrackInfoTask(radio);
		radio.showDialog(2);

	}

}
