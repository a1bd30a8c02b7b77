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
        Radio112101.access$5200(radio);
        radio.infoTitle = item.title;
        if (trackDetails != null)
            {
            radio.infoArtist = trackDetails.artist;
            radio.infoAlbum = trackDetails.album;
            radio.infoGenre = trackDetails.genre;
            }
        else
            {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoGenre = "";
            }
        radio.infoComment = "";
        radio.infoUrl = item.url;
        Radio112101.access$5000(radio);
        radio.showingInfo = true;
        Radio112101.access$5400(radio);
        radio.showDialog(2);
		}
	}
