/*
 * Shows the track-info dialog for an item using only its title and description, blanking the
 * artist, album, year and Shoutcast fields. Before that it removes the progress dialog and clears
 * the pending item and track-info task.
 */
package com.galravik.usanycradio;

final class Radio112092Closure17 implements Runnable {
	final Radio112092 radio;
	final AudioItem item;

	Radio112092Closure17(final Radio112092 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		Radio112092.clearPendingItem(radio);
		Radio112092.clearTrackInfoTask(radio);

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio112092.clearTrackInfoScrollY(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
