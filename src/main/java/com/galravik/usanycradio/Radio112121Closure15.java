/*
 * Receives the outcome of a ShoutcastInfoTask for one AudioItem: results go to
 * Radio112121.showTrackInfo, and some errors keep the returned HTML on main.
 */
package com.galravik.usanycradio;

final class Radio112121Closure15
implements ShoutcastInfoTask.ResultListener {
	Radio112121Closure15 (Radio112121 _main, AudioItem ai)
	{
		main = _main;
		audioItem = ai;
	}
	@Override
	public final void onError(String badHtml, int resId) {
		switch( resId){
			// Codes -3 and -1 fall through to the same store; any other code is ignored.
			case -3:
			case -1:
				main.lastBadHtml = badHtml;
			default:
				break;
		}
	}
	@Override
	public final void onResult(TrackInfo result) {
		Radio112121.showTrackInfo(main, audioItem, result);
	}
	private Radio112121 main;
	private AudioItem audioItem;
}
