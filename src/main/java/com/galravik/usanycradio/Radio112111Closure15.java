/*
 * Receives the result of a ShoutcastInfoTask for one audio item on behalf of Radio112111. On
 * success it passes the track info to showTrackInfo; on error codes -3 or -1 it stores the
 * returned html on the owner.
 */
package com.galravik.usanycradio;

final class Radio112111Closure15 implements ShoutcastInfoTask.ResultListener {

	final Radio112111 owner;
	final AudioItem item;

	Radio112111Closure15(final Radio112111 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackInfo trackInfo) {
		Radio112111.showTrackInfo(owner, item, trackInfo);
	}

	@Override
	public final void onError(final String html,
			final int statusCode) {
		// Remember the most recent bad html.
    	if ((statusCode == -3) ||
    			(statusCode == -1)) {
        	owner.lastBadHtml = html;
    	}
	}

}
