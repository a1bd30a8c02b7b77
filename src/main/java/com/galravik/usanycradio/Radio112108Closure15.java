/*
 * Binds a radio and audio item so a Shoutcast info result reaches Radio112108.showTrackInfo.
 */
package com.galravik.usanycradio;

final class Radio112108Closure15 implements ShoutcastInfoTask.ResultListener {

	final Radio112108 radio;
	final AudioItem item;

	Radio112108Closure15(Radio112108 rad, AudioItem i) {
		radio = rad;
		item = i;
	}

	@Override
	public final void onResult(TrackInfo info) {
		Radio112108.showTrackInfo(radio, item, info);
	}

	@Override
	public final void onError(String json, int responseCode) {
		// Only codes -3 and -1 keep the body; others are ignored.
		switch(responseCode) {
		case -3:
			radio.lastBadHtml = json;
			break;
		case -1:
			radio.lastBadHtml = json;
			break;
		}
	}

}
