/*
 * Fills main's track-info fields from one AudioItem and the details passed in. It first removes
 * dialog 3 and clears the pending item, then resets scroll and task state and shows dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112121Closure16
implements TrackInfoCallback {
	Radio112121Closure16 (Radio112121 _main, AudioItem ai)
	{
		main = _main;
		audioItem = ai;
	}
	@Override
	public final void onTrackDetails(TrackDetails details) {
		main.removeDialog(3);
		Radio112121.clearPendingItem(main);
		main.trackInfoTitle = audioItem.title;
		
		// Null details blank artist, album and year rather than leaving earlier values in place.
		if( details == null ){
			main.trackInfoArtist = "";
			main.trackInfoAlbum = "";
			main.trackInfoYear = "";
		} else {
			main.trackInfoArtist = details.artist;
			main.trackInfoAlbum = details.album;
			main.trackInfoYear = details.year;
		}
		// The Shoutcast field is blanked on both branches.
		main.trackInfoShoutcast = "";
		main.trackInfoDescription = audioItem.description;

		Radio112121.clearTrackInfoScrollY(main);
		main.showingTrackInfo = true;
		Radio112121.clearTrackInfoTask(main);
		main.showDialog(2);
	}
	private Radio112121 main;
	private AudioItem audioItem;
}
