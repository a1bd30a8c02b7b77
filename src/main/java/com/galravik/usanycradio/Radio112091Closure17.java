/*
 * Runnable that closes dialog 3, clears the pending item and the track info task, and opens dialog
 * 2. The dialog shows only the item's title and description, with artist, album, year and
 * Shoutcast fields blanked.
 */
package com.galravik.usanycradio;

final class Radio112091Closure17 implements Runnable {
	
	final Radio112091 radio;
	final AudioItem item;
	
	Radio112091Closure17(Radio112091 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio112091.clearPendingItem(radio);
		Radio112091.clearTrackInfoTask(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio112091.clearTrackInfoScrollY(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
