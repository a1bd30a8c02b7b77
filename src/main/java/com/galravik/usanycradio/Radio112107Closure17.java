/*
 * Shows the Track Info dialog for one item with only its title and description, leaving every
 * other track field empty.
 */
package com.galravik.usanycradio;

/** Handler class for getting data for the Track Info screen. */
final class Radio112107Closure17 implements Runnable {
	final com.galravik.usanycradio.Radio112107 activity;
	final com.galravik.usanycradio.AudioItem item;

	Radio112107Closure17(com.galravik.usanycradio.Radio112107 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Radio112107.clearPendingItem(activity);
		// Unlike the details callback, this clears the task before setting the fields. The dialog
		// is still shown last, once all fields are filled.
		Radio112107.clearTrackInfoTask(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Radio112107.clearTrackInfoScrollY(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
