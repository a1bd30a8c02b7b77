/*
 * Result listener for one AudioItem that passes a result to Radio112102.showTrackInfo and, for
 * error codes -3 and -1 only, keeps the returned HTML in lastBadHtml.
 */
package com.galravik.usanycradio;

final class Radio112102Closure15 implements ShoutcastInfoTask.ResultListener {

	final AudioItem item;
	final Radio112102 outer;
	
	Radio112102Closure15(final Radio112102 outerInstance,
			final AudioItem item) {
		outer=outerInstance;
		this.item=item;
	}

	@Override
	public final void onResult(final TrackInfo trackInfo) {
	
		Radio112102.showTrackInfo(outer,item,trackInfo);
	
	}
	
	@Override
	public final void onError(final String html,final int error) {
	
		if (error==-3 || error==-1) {
			
			outer.lastBadHtml=html;
			
		}
	
	}
	
}
