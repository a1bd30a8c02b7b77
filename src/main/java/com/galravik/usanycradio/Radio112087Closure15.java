/*
 * Result listener for a ShoutcastInfoTask tied to one owner and audio item. Results go to
 * Radio112087.showTrackInfo, and on error codes -3 or -1 the returned HTML is stored on the owner.
 */
package com.galravik.usanycradio;

final class Radio112087Closure15 implements ShoutcastInfoTask.ResultListener {
	final Radio112087 owner;
	final AudioItem item;
	
	Radio112087Closure15(Radio112087 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo trackResult) {
		Radio112087.showTrackInfo(owner, item, trackResult);
	}
	
	@Override
	public final void onError(String badHtml, int errorCode) {
		if (errorCode == -3
				|| errorCode == -1) {
			owner.lastBadHtml = badHtml;
		}					
	}
}
