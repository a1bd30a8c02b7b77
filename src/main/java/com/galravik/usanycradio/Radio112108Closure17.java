/*
 * Runnable that opens dialog 2 with only the item's title and description, blanking the other
 * track fields as Radio112108Closure16 does without details.
 */
package com.galravik.usanycradio;

final class Radio112108Closure17 implements Runnable {

	final Radio112108 radio;
	final AudioItem item;
	Radio112108Closure17(Radio112108 rad, AudioItem i) {
		radio = rad;
		item = i;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed and pending state cleared first.
		radio.removeDialog(3);
		Radio112108.clearPendingItem(radio);
		Radio112108.clearTrackInfoTask(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio112108.clearTrackInfoScrollY(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
