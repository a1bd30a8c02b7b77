/*
 * Once track details arrive for an item, closes dialog 3, fills the screen's track-info fields and
 * opens dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112117Closure16 implements TrackInfoCallback {
	final Radio112117 radio;
	final AudioItem item;

	Radio112117Closure16(Radio112117 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails news) {
		radio.removeDialog(3);
		Radio112117.clearPendingItem(radio);
		radio.trackInfoTitle = item.title;
		// Null details still open the dialog, with artist, album and year blanked.
		if (news != null) {
			radio.trackInfoArtist = news.artist;
			radio.trackInfoAlbum = news.album;
			radio.trackInfoYear = news.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared here, and the description comes from the item.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio112117.clearTrackInfoScrollY(radio);
		radio.showingTrackInfo = true;
		Radio112117.clearTrackInfoTask(radio);
		radio.showDialog(2);
	}
}
