/*
 * Passes a Shoutcast lookup result for one item to the radio's track-info display, and on some
 * errors keeps the returned HTML.
 */
package com.galravik.usanycradio;

final class Radio112110Closure15 implements ShoutcastInfoTask.ResultListener {
	final Radio112110 radio;
	final AudioItem item;

	Radio112110Closure15(Radio112110 t, AudioItem a) {
		radio = t;
		item = a;
	}

	@Override
	public final void onResult(TrackInfo result) {
		Radio112110.showTrackInfo(radio, item, result);
	}

	@Override
	public final void onError(String html, int err) {
		// Only error codes -3 and -1 store the HTML on the radio, and any other code is ignored.
		if (err == -3 || err == -1) {
			radio.lastBadHtml = html;
		}
	}


}
