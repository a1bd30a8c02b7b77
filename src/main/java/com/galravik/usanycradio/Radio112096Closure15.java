/*
 * Result listener for a ShoutcastInfoTask that passes track info to Radio112096.showTrackInfo for
 * one activity and audio item, and on error stores the returned HTML only for response codes -3
 * and -1.
 */
package com.galravik.usanycradio;

final class Radio112096Closure15 implements ShoutcastInfoTask.ResultListener {
	final Radio112096 activity;
	final AudioItem audioItem;
	
	Radio112096Closure15(Radio112096 radio112096, AudioItem audioItem) {
		this.activity = radio112096;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		Radio112096.showTrackInfo(activity, audioItem, trackInfo);
	}
	
	@Override
	public final void onError(String html, int responseCode) {
		// Only codes -3 and -1 store the HTML; any other code is ignored.
		switch (responseCode) {
			case -3:
			case -1: {
				activity.lastBadHtml = html;
				break;
			}
		}
	}
}
