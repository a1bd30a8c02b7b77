/*
 * Handles fetched track details: dismisses dialog 3, clears the pending item and task, fills the
 * activity's track fields from the item and details, resets scrolling and shows dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112115Closure16 implements TrackInfoCallback {
	@Override
	public void onTrackDetails(TrackDetails trackDetails) {
	    radio.removeDialog(3);

	    Radio112115.clearPendingItem(radio);
	    
	    radio.trackTitle = item.title;
	    // A null result still shows the dialog, with artist, album and year left blank.
	    if (trackDetails != null) {
		    radio.trackArtist = trackDetails.artist;
		    radio.trackAlbum = trackDetails.album;
		    radio.trackYear = trackDetails.year;
	    } else {
		    radio.trackArtist = "";
		    radio.trackAlbum = "";
		    radio.trackYear = "";
	    }
	    radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		
		Radio112115.clearTrackInfoScrollY(radio);

	    radio.showingTrackInfo = true;
	    Radio112115.clearTrackInfoTask(radio);
	    radio.showDialog(2);
	}

	Radio112115Closure16(Radio112115 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	final Radio112115 radio;
    final AudioItem item;
}
