/*
 * Fills the radio's track-info fields from looked-up details for one item, then shows dialog 2.
 * The title and description always come from the item itself.
 */
package com.galravik.usanycradio;

final class Radio112110Closure16 implements TrackInfoCallback {
	final Radio112110 radio;
	final AudioItem item;

	Radio112110Closure16(Radio112110 t, AudioItem a) {
		radio = t;
		item = a;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackInfo) {
		radio.removeDialog(3);
		Radio112110.clearPendingItem(radio);
		radio.trackInfoTitle = item.title;
		// A null result sets artist, album and year to empty strings, so values from an earlier
		// item are not shown.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = ""; 
		radio.trackInfoDescription = item.description;
		Radio112110.clearTrackInfoScrollY(radio);
		radio.showingTrackInfo = true;
		Radio112110.clearTrackInfoTask(radio);
		radio.showDialog(2);
	}


}
