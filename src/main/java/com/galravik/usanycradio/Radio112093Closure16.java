/*
 * Receives track details for one audio item and fills the owner's track-info fields from the item
 * and the details. It then removes dialog 3 and shows dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112093Closure16 implements TrackInfoCallback 
{
    final private Radio112093 owner;
    private final AudioItem item;
    
	Radio112093Closure16(Radio112093 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
    @Override
    public final void onTrackDetails(TrackDetails trackDetails)
    {
    	owner.removeDialog(3);
    	Radio112093.clearPendingItem(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackDetails != null)
        {
	        owner.trackInfoArtist = trackDetails.artist;
	        owner.trackInfoAlbum = trackDetails.album;
	        owner.trackInfoYear = trackDetails.year;
        }
        else
        {
	        owner.trackInfoArtist = "";
	        owner.trackInfoAlbum = "";
	        owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio112093.clearTrackInfoScrollY(owner);
        owner.showingTrackInfo = true;
    	Radio112093.clearTrackInfoTask(owner);
        owner.showDialog(2);
    }
}
