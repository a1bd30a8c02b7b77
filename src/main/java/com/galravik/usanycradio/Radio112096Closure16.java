/*
 * Track-details callback that fills the activity's track-info fields and then shows dialog 2.
 * Title and description always come from the audio item, while artist, album and year come from
 * the details, or are blank when none arrive. Before the fields are filled, dialog 3 is removed
 * and the pending item is cleared.
 */
package com.galravik.usanycradio;

final class Radio112096Closure16 implements TrackInfoCallback {
	final Radio112096 activity;
	final AudioItem audioItem;
	
	Radio112096Closure16(Radio112096 radio112096, AudioItem audioItem) {
		this.activity = radio112096;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackDetails(TrackDetails trackDetails) {
		activity.removeDialog(3);
		Radio112096.clearPendingItem(activity);
		activity.trackInfoTitle = audioItem.title;
		// Null details still open the dialog, with artist, album and year set to empty strings.
		if (trackDetails != null) {
			activity.trackInfoArtist = trackDetails.artist;
			activity.trackInfoAlbum = trackDetails.album;
			activity.trackInfoYear = trackDetails.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		// Scroll position and task are reset before dialog 2 is shown, so it opens at the top with
		// no task attached.
		Radio112096.clearTrackInfoScrollY(activity);
		activity.showingTrackInfo = true;
		Radio112096.clearTrackInfoTask(activity);
		activity.showDialog(2);
	}
}
