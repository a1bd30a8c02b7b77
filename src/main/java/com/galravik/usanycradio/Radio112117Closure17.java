/*
 * Opens the track-info dialog for an item with no looked-up details: only the title and
 * description are filled and every other field is blanked.
 */
package com.galravik.usanycradio;

final class Radio112117Closure17 implements Runnable {
	final Radio112117 radio;
	final AudioItem item;
	
	Radio112117Closure17(Radio112117 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio112117.clearPendingItem(radio);
		// The pending item and the task are cleared before the fields are set, so nothing refers
		// to the finished lookup.
		Radio112117.clearTrackInfoTask(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio112117.clearTrackInfoScrollY(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
