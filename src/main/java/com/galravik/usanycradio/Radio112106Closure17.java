package com.galravik.usanycradio;

/**
 * Shows the track info dialog for an audio item without looked-up track
 * info: the title and description come from the audio item, the other
 * fields are left empty.
 */
final class Radio112106Closure17 implements Runnable {

	/**
	 * 
	 * @param radio Main Radio Activity
	 * @param item audio item for which to show Shoutcast TrackInfo
	 */
	Radio112106Closure17(final Radio112106 radio, 
			final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		// Clear previous TrackInfo state
		Radio112106.clearPendingItem(this.radio);
		// Update the track info dialog
		Radio112106.clearTrackInfoTask(this.radio);
		// Set track info title, etc
		this.radio.trackInfoTitle = this.item.title;
		// Empty strings rather than null, so the dialog can show the fields as they are.
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		// Use audio item description as TrackInfo description
		this.radio.trackInfoDescription = this.item.description;
		// Refresh the track info fields
		Radio112106.clearTrackInfoScrollY(this.radio);
		// Allow the track info dialog to show
		this.radio.showingTrackInfo = true;
		// Shown only after every field and showingTrackInfo are set, so the dialog never reads an
		// older item's values.
		this.radio.showDialog(2);
	}

	final Radio112106 radio;		// Main Radio Activity
	final AudioItem item;			// Audio item for which track info is requested
}
