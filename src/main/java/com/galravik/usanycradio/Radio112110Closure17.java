/*
 * Shows track info for an item without any looked-up details. It clears the pending item and task,
 * takes the title and description from the item, and blanks the other fields before showing dialog
 * 2.
 */
package com.galravik.usanycradio;

final class Radio112110Closure17 implements Runnable {
	final Radio112110 radio;
	final AudioItem item;

	Radio112110Closure17(Radio112110 t, AudioItem a) {
		radio = t;
		item = a;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio112110.clearPendingItem(radio);
		Radio112110.clearTrackInfoTask(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio112110.clearTrackInfoScrollY(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}


}
