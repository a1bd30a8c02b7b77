/*
 * Receives a ShoutcastInfoTask result for one item and forwards it to the activity's Track Info
 * display.
 */
package com.galravik.usanycradio;

/** Handler class for getting data for the Track Info screen. */
final class Radio112107Closure15 implements ShoutcastInfoTask.ResultListener {
	final com.galravik.usanycradio.Radio112107 activity;
	final com.galravik.usanycradio.AudioItem item;

	Radio112107Closure15(com.galravik.usanycradio.Radio112107 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo data) {
		Radio112107.showTrackInfo(activity, item, data);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned html on the activity; every other error is
		// dropped.
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml = html;
		}
	}
}
