/*
 * Fills the activity's track info fields once details arrive, then swaps dialog 3 for dialog 2.
 * The title and description always come from the item. Artist, album and year come from the
 * details, or become empty strings when the details are null. The pending item and task are
 * cleared and the scroll position reset before the dialog shows.
 */
package com.galravik.usanycradio;

final class Radio112112Closure16 implements TrackInfoCallback {
	final Radio112112 radio;
	final com.galravik.usanycradio.AudioItem item;

	Radio112112Closure16(Radio112112 audioPlayerActivity, com.galravik.usanycradio.AudioItem audioItem) {
		radio = audioPlayerActivity;
		item = audioItem;
	}


	@Override
	public final void onTrackDetails(TrackDetails trackDetails) {
		radio.removeDialog(3);
		Radio112112.clearPendingItem(radio);
		radio.trackInfoTitle = item.title;
		if (trackDetails != null) {
			radio.trackInfoArtist = trackDetails.artist;
			radio.trackInfoAlbum = trackDetails.album;
			radio.trackInfoYear = trackDetails.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio112112.clearTrackInfoScrollY(radio);
		radio.showingTrackInfo = true;
		Radio112112.clearTrackInfoTask(radio);
		radio.showDialog(2);
	}
};
