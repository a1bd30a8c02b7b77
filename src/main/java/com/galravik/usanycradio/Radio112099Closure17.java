/*
 * Runnable that fills the target's track-info fields in the same way as the details callback but
 * with no details: only title and description come from the item, while artist, album, year and
 * shoutcast are blanked before dialog 2 is shown.
 */
package com.galravik.usanycradio;

final class Radio112099Closure17 implements Runnable {

	@Override
	public final void run() {
		target.removeDialog(3);
		Radio112099.clearPendingItem(target);
		Radio112099.clearTrackInfoTask(target);
		target.trackInfoTitle = item.title;
		target.trackInfoArtist = "";
		target.trackInfoAlbum = "";
		target.trackInfoYear = "";
		target.trackInfoShoutcast = "";
		target.trackInfoDescription = item.description;
		Radio112099.clearTrackInfoScrollY(target);
		target.showingTrackInfo = true;
		target.showDialog(2);
	}

	Radio112099Closure17(Radio112099 radio112099, AudioItem audioitem) {
		target = radio112099;
		item = audioitem;
	}

	final Radio112099 target;
	final AudioItem item;
}
