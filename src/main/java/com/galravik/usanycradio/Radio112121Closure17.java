/*
 * Shows track info for one AudioItem using only its title and description, with every other field
 * blanked, then opens dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112121Closure17
implements Runnable {
	Radio112121Closure17 (Radio112121 _main, AudioItem ai)
	{
		main = _main;
		audioItem = ai;
	}
	@Override
	public final void run() {
		// Same clearing as Radio112121Closure16, but the task is cleared before the fields are set
		// and no details are used.
		main.removeDialog(3);
		Radio112121.clearPendingItem(main);
		Radio112121.clearTrackInfoTask(main);
		main.trackInfoTitle = audioItem.title;
		main.trackInfoArtist = "";
		main.trackInfoAlbum = "";
		main.trackInfoYear = "";
		main.trackInfoShoutcast = "";
		main.trackInfoDescription = audioItem.description;

		Radio112121.clearTrackInfoScrollY(main);
		main.showingTrackInfo = true;
		main.showDialog(2);
	}
	private Radio112121 main;
	private AudioItem audioItem;
}
