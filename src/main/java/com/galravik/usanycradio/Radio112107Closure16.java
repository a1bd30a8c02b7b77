/*
 * Fills the activity's track info fields from the fetched details of one item, removes dialog 3
 * and shows dialog 2 last, after every field is set.
 */
package com.galravik.usanycradio;

/** Handler class for getting data for the Track Info screen. */
final class Radio112107Closure16 implements TrackInfoCallback {
	final com.galravik.usanycradio.Radio112107 activity;
	final com.galravik.usanycradio.AudioItem item;

	Radio112107Closure16(com.galravik.usanycradio.Radio112107 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails track) {
		activity.removeDialog(3);
		Radio112107.clearPendingItem(activity);
		activity.trackInfoTitle = item.title;
		// A null track sets artist, album and year to empty strings, so values from an item shown
		// earlier are never kept.
		if (track != null) {
			activity.trackInfoArtist = track.artist;
			activity.trackInfoAlbum = track.album;
			activity.trackInfoYear = track.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The Shoutcast field is always blanked on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Radio112107.clearTrackInfoScrollY(activity);
		activity.showingTrackInfo = true;
		Radio112107.clearTrackInfoTask(activity);
		activity.showDialog(2);
	}
}
