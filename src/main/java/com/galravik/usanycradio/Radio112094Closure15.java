/*
 * Forwards a Shoutcast info result for one audio item to Radio112094.showTrackInfo, and for error
 * sources -3 or -1 keeps the returned HTML in the owner's lastBadHtml.
 */
package com.galravik.usanycradio;

final class Radio112094Closure15 implements ShoutcastInfoTask.ResultListener {
	final Radio112094 owner;
	final AudioItem item;
	
	Radio112094Closure15(Radio112094 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo result) {
		Radio112094.showTrackInfo(owner, item, result);
	}

	@Override
	public final void onError(String html, int errorSource) {
		if ((errorSource == -3) || (errorSource == -1)) {
			owner.lastBadHtml = html;
		}
	}
}
