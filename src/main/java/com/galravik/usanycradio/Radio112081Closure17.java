/*
 * Shows track info for one item using only its title and description. It removes dialog 3, clears
 * the pending item and the track-info task, blanks the artist, album, year and Shoutcast fields,
 * resets the scroll position and opens dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112081Closure17 implements Runnable {
	final Radio112081 radio;
	final AudioItem item;
	
	Radio112081Closure17(Radio112081 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}	

	
	@Override
	public final void run() {
		radio.removeDialog(3);

		Radio112081.clearPendingItem(radio);
		Radio112081.clearTrackInfoTask(radio);

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio112081.clearTrackInfoScrollY(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}	
}
