/*
 * Fills Radio112092's track-info fields for one item from fetched details and shows the info
 * dialog. The title and description always come from the item. Null details blank the artist,
 * album and year. The Shoutcast field is always cleared. The pending item and task are cleared
 * before the dialog opens.
 */
package com.galravik.usanycradio;

final class Radio112092Closure16 implements TrackInfoCallback {
	final Radio112092 radio;
	final AudioItem item;

	Radio112092Closure16(final Radio112092 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(final TrackDetails details) {
		// Dialog 3 shows progress, dialog 2 shows the track info
		radio.removeDialog(3);

		Radio112092.clearPendingItem(radio);
		radio.trackInfoTitle = item.title;
		if (null != details) {
			radio.trackInfoArtist = details.artist;
			radio.trackInfoAlbum = details.album;
			radio.trackInfoYear = details.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio112092.clearTrackInfoScrollY(radio);
		radio.showingTrackInfo = true;

		Radio112092.clearTrackInfoTask(radio);
		radio.showDialog(2);
	}
}
