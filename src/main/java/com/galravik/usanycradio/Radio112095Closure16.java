/*
 * Callback that closes dialog 3, fills the radio's track-info fields from the track and from
 * optional details, resets the scroll position, and then opens dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112095Closure16 implements TrackInfoCallback
{
	final Radio112095 radio;
	final AudioItem track;

	Radio112095Closure16(final Radio112095 radio, final AudioItem track)
	{
		this.radio = radio;
		this.track = track;
	}

	@Override
	public final void onTrackDetails(final TrackDetails trackDetails)
	{
		radio.removeDialog(3);
		Radio112095.clearPendingItem(radio);

		radio.trackInfoTitle = track.title;
		// Null details leave artist, album and year empty rather than keeping the values from the
		// previous track.
		if (trackDetails != null)
		{
			radio.trackInfoArtist = trackDetails.artist;
			radio.trackInfoAlbum = trackDetails.album;
			radio.trackInfoYear = trackDetails.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared here.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;

		Radio112095.clearTrackInfoScrollY(radio);

		radio.showingTrackInfo = true;
		Radio112095.clearTrackInfoTask(radio);

		radio.showDialog(2);
	}
}
