package com.galravik.usanycradio;

/**
 * Shows only what the item itself holds, with no lookup result.
 */
final class Radio112093Closure17 implements Runnable 
{
	final private Radio112093 owner;
	private final AudioItem item;
	
	Radio112093Closure17(Radio112093 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Dismiss the progress dialog and clear any earlier track info.
		owner.removeDialog(3);
		Radio112093.clearPendingItem(owner);
		Radio112093.clearTrackInfoTask(owner);
    	
        // Show what is known about the track from the item itself.
        owner.trackInfoTitle = item.title;
        // Blanked so values from an earlier track are not shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio112093.clearTrackInfoScrollY(owner);
        // Set before showDialog(2) so the dialog reads the new values.
        owner.showingTrackInfo = true;
    	owner.showDialog(2);
	}
};
