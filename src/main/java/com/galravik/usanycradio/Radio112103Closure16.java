/*
 * Once details arrive, shows dialog 2 with track info for one item, after removing dialog 3 and
 * clearing the pending item and track-info task.
 */
package com.galravik.usanycradio;

final class Radio112103Closure16 implements TrackInfoCallback {
	final Radio112103 radio;
	final AudioItem item;

	Radio112103Closure16 (Radio112103 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackDetails(TrackDetails trackdetails) {
		radio.removeDialog(3);
		Radio112103.clearPendingItem(radio);
		radio.trackTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blank.
		if (trackdetails != null) {
			radio.trackArtist = trackdetails.artist;
			radio.trackAlbum = trackdetails.album;
			radio.trackYear = trackdetails.year; 
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio112103.clearTrackInfoScrollY(radio);
		radio.showingTrackInfo = true;
		Radio112103.clearTrackInfoTask(radio);
		radio.showDialog(2);
	}
}
