/*
 * Listener for one item's Shoutcast info request: a result goes to Radio112093.showTrackInfo, and
 * for error code -3 or -1 the result text is kept in owner.lastBadHtml.
 */
package com.galravik.usanycradio;

final class Radio112093Closure15 implements ShoutcastInfoTask.ResultListener 
{
    final private Radio112093 owner;
    private final AudioItem item;
    
	Radio112093Closure15(Radio112093 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo trackInfo) 
	{
		Radio112093.showTrackInfo(owner, item, trackInfo);
	}

	@Override
	public final void onError(String result, int errorCode) 
	{
		if (errorCode == -3 ||
			errorCode == -1) 
		{
			owner.lastBadHtml = result;
		}
	}
}
