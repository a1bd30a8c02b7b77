package com.galravik.usanycradio;

final class Radio112079Closure16 implements TrackInfoCallback
{
	final Radio112079 outer;
	final AudioItem item;
	Radio112079Closure16(final Radio112079 outer,
						 final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onTrackDetails(TrackDetails trackDetails)
	{
		outer.removeDialog(3);
		Radio112079.access$5200(outer);
		outer.trackTitle = item.title;
        final String emptyString = "";
        if (trackDetails != null) {
			outer.trackArtist  = trackDetails.artist;
			outer.trackAlbum   = trackDetails.album;
			outer.trackYear    = trackDetails.year;
        } else {
			outer.trackArtist  = emptyString;
			outer.trackAlbum   = emptyString;
			outer.trackYear    = emptyString;
		}
		outer.trackShoutcast = emptyString;
		outer.trackDescription = item.description;
		Radio112079.access$5000(outer);
		outer.showingTrackInfo = true;
		Radio112079.access$5400(outer);
		outer.showDialog(2);
	}
}
