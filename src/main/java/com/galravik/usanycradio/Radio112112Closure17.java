/*
 * Shows an item's track info without details. It removes dialog 3 and clears the pending item and
 * task. It sets the title and description from the item, leaves the other fields empty, resets the
 * scroll position and shows dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112112Closure17 implements Runnable{
	final Radio112112 radio;
	final com.galravik.usanycradio.AudioItem item;

	Radio112112Closure17(Radio112112 audioPlayerActivity, com.galravik.usanycradio.AudioItem audioItem) {
		radio = audioPlayerActivity;
		item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio112112.clearPendingItem(radio);
		Radio112112.clearTrackInfoTask(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio112112.clearTrackInfoScrollY(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
};
