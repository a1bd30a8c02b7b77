/*
 * Fills the radio's track-info fields for one audio item from looked-up details, then shows dialog
 * 2 after removing dialog 3 and clearing the pending item.
 */
package com.galravik.usanycradio;

final class Radio112101Closure16
		implements TrackInfoCallback
	{
	final Radio112101 radio;
	final AudioItem item;

	Radio112101Closure16(Radio112101 radio, AudioItem item)
		{
		this.radio = radio;
		this.item = item;
		}

	@Override
	public final void onTrackDetails(TrackDetails trackDetails)
		{
		radio.removeDialog(3);
        Radio112101.clearPendingItem(radio);
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set blank so values
        // from an earlier item do not remain.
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
        // The Shoutcast field is always blank on this path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio112101.clearTrackInfoScrollY(radio);
        radio.showingTrackInfo = true;
        Radio112101.clearTrackInfoTask(radio);
        radio.showDialog(2);
		}
	}
