/*
 * Fills radio's track-info fields for one item and shows dialog 2 after removing dialog 3. Artist,
 * album and year come from the details, or are empty when details is null. The title and
 * description come from the item, and the Shoutcast text is cleared.
 */
package com.galravik.usanycradio;

final class Radio112081Closure16 implements TrackInfoCallback {
	final Radio112081 radio;
	final AudioItem item;
	
	Radio112081Closure16(Radio112081 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	
	@Override
	public final void onTrackDetails(TrackDetails details) {
		radio.removeDialog(3);
		Radio112081.clearPendingItem(radio);
		radio.trackInfoTitle = item.title;
		if (details != null) {
			radio.trackInfoArtist = details.artist;
			radio.trackInfoAlbum = details.album;
			radio.trackInfoYear = details.year;
		}
		else {
			radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio112081.clearTrackInfoScrollY(radio);
		radio.showingTrackInfo = true;			
		Radio112081.clearTrackInfoTask(radio);
		radio.showDialog(2);
	}
}
