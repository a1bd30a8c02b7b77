/*
 * Runnable that swaps dialog 3 for dialog 2 on the activity, filling its track-info fields from
 * one audio item's title and description and blanking the rest.
 */
package com.galravik.usanycradio;

final class Radio112096Closure17 implements Runnable {
	final Radio112096 activity;
	final AudioItem audioItem;
	
	Radio112096Closure17(Radio112096 radio112096, AudioItem audioItem) {
		this.activity = radio112096;
		this.audioItem =  audioItem;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Radio112096.clearPendingItem(activity);
		Radio112096.clearTrackInfoTask(activity);
		activity.trackInfoTitle = audioItem.title;
		// Artist, album, year and shoutcast are blanked so that values left from an earlier track
		// do not show.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		Radio112096.clearTrackInfoScrollY(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	
}
