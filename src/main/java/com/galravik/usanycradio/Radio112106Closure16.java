package com.galravik.usanycradio;

/**
 * Track info callback that fills in and shows the track info dialog.
 */
final class Radio112106Closure16 implements TrackInfoCallback {

	/**
	 * 
	 * @param radio		Main Radio Activity
	 * @param item		audio item for which Shoutcast TrackInfo is being shown
	 */
	Radio112106Closure16(final Radio112106 radio, 
			final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackDetails(final TrackDetails trackInfo) {
		this.radio.removeDialog(3);
		// Clear previous TrackInfo state
		Radio112106.clearPendingItem(this.radio);
		// Set track info title, etc
		this.radio.trackInfoTitle = this.item.title;
		// Without details the fields become empty strings, never null, so the dialog always has
		// text to show.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		}
		else { // Got no track info
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// Always cleared, because these details do not come from a Shoutcast lookup.
		this.radio.trackInfoShoutcast = "";
		// Use audio item description as TrackInfo description
		this.radio.trackInfoDescription = this.item.description;
		// Refresh the track info fields
		Radio112106.clearTrackInfoScrollY(this.radio);
		// Allow the track info dialog to show
		this.radio.showingTrackInfo = true;
		// Update the track info dialog
		Radio112106.clearTrackInfoTask(this.radio);
		// Shown last, so the dialog reads the fields and the showingTrackInfo flag set above.
		this.radio.showDialog(2);
	}
	
	final Radio112106 radio;		// Main Radio Activity
	final AudioItem item;			// Audio item for which track info is requested
}
