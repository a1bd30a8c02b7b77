/*
 * Shows dialog 2 with only the item's title and description, blanking the artist, album, year and
 * shoutcast fields after removing dialog 3 and clearing pending state.
 */
package com.galravik.usanycradio;

final class Radio112103Closure17 implements Runnable {
	final Radio112103 radio;
	final AudioItem item;

	Radio112103Closure17 (Radio112103 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio112103.clearPendingItem(radio);
		Radio112103.clearTrackInfoTask(radio);
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio112103.clearTrackInfoScrollY(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
