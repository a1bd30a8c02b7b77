/*
 * Relays a ShoutcastInfoTask result for one item to the activity, which shows the track info. On
 * error codes -3 or -1 it keeps the html in lastBadHtml. Other codes are ignored.
 */
package com.galravik.usanycradio;

final class Radio112112Closure15 implements ShoutcastInfoTask.ResultListener {
	Radio112112Closure15(final Radio112112 audioPlayerActivity, final AudioItem audioItem) {
		radio = audioPlayerActivity;
		item = audioItem;
	}

	final Radio112112 radio;
	final AudioItem item;


	@Override
	public final void onResult(TrackInfo trackInfo) {
		Radio112112.showTrackInfo(radio, item, trackInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = html;
		}
	}
};
