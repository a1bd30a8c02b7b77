/*
 * Takes track details for one AudioItem. It removes dialog 3 and clears the pending item and track
 * info task. It then fills outer's info fields from the item and the details, sets
 * showingTrackInfo and shows dialog 2.
 */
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
		Radio112079.clearPendingItem(outer);
		outer.infoTitle = item.title;
        final String emptyString = "";
        // Null details leave artist, album and year empty; the Shoutcast field is emptied in every
        // case.
        if (trackDetails != null) {
			outer.infoArtist  = trackDetails.artist;
			outer.infoAlbum   = trackDetails.album;
			outer.infoYear    = trackDetails.year;
        } else {
			outer.infoArtist  = emptyString;
			outer.infoAlbum   = emptyString;
			outer.infoYear    = emptyString;
		}
		outer.infoShoutcast = emptyString;
		outer.infoDescription = item.description;
		Radio112079.clearTrackInfoScrollY(outer);
		outer.showingTrackInfo = true;
		Radio112079.clearTrackInfoTask(outer);
		outer.showDialog(2);
	}
}
