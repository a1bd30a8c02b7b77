/*
 * Passes track info for one item to Radio112103.showTrackInfo; on error statuses -3 or -1 it keeps
 * the returned HTML in lastBadHtml and ignores other errors.
 */
package com.galravik.usanycradio;

final class Radio112103Closure15 implements ShoutcastInfoTask.ResultListener {
	final Radio112103 radio;
	final AudioItem item;
	
	Radio112103Closure15 (Radio112103 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo trackinfo) {
		Radio112103.showTrackInfo(radio, item, trackinfo);
	}
	
	@Override
	public final void onError(String html, int status) {
		if (status == -3 || status == -1) {
			radio.lastBadHtml = html;
		}
	}
}
