/*
 * Handles track details: removes dialog 3 and clears the pending item and task, then fills the
 * radio's track info fields from the item and the details (empty strings when details is null).
 * Finally it resets the scroll position and shows dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112105Closure16 implements TrackInfoCallback
{
	final Radio112105 radio;
	final AudioItem item;

	Radio112105Closure16(Radio112105 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails details)
	{
		radio.removeDialog(3);

		Radio112105.clearPendingItem(radio);

		radio.trackInfoTitle = this.item.title;
		if (details != null)
		{
			radio.trackInfoArtist = details.artist;
			radio.trackInfoAlbum = details.album;
			radio.trackInfoYear = details.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;

		Radio112105.clearTrackInfoScrollY(radio);

		radio.showingTrackInfo = true;
		Radio112105.clearTrackInfoTask(radio);
		radio.showDialog(2);
	}
}
