/*
 * Passes a track-info lookup result for one audio item to the Radio112117 screen, and on error
 * keeps the raw text only for codes -3 and -1.
 */
package com.galravik.usanycradio;

final class Radio112117Closure15 implements ShoutcastInfoTask.ResultListener {
	final Radio112117 radio;
	final AudioItem item;
	
	Radio112117Closure15(Radio112117 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		Radio112117.showTrackInfo(radio, item, trackInfo);
	}

	@Override
	public final void onError(String text, int statusCode) {
		if ((statusCode == -3) || (statusCode == -1)) {
			// Other error codes are dropped without any effect.
			radio.lastBadHtml = text;
		}
	}
}
