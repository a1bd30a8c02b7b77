/*
 * Shows the track info dialog using only the item's title and description, blanking artist, album,
 * year and Shoutcast text, and clearing the pending item, task and scroll position.
 */
package com.galravik.usanycradio;

final class Radio112115Closure17 implements Runnable {
	public void run() {
		// Dismiss the progress dialog before filling in the track info dialog.
		radio.removeDialog(3);

		Radio112115.clearPendingItem(radio);
		Radio112115.clearTrackInfoTask(radio);

		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		
		Radio112115.clearTrackInfoScrollY(radio);
		
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	Radio112115Closure17(Radio112115 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	final Radio112115 radio;
	final AudioItem item;
}
