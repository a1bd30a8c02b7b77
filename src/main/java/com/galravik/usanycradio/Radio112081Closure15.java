/*
 * Handles one ShoutcastInfoTask result for an item. A TrackInfo is passed to
 * Radio112081.showTrackInfo; for error codes -3 and -1, the response text is stored in
 * radio.lastHtml.
 */
package com.galravik.usanycradio;

final class Radio112081Closure15 implements ShoutcastInfoTask.ResultListener {
	final Radio112081 radio;
	final AudioItem item;

	
	Radio112081Closure15(Radio112081 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	
	@Override
	public final void onError(String response, int code) {
		if (code == -3 || code == -1) 
		{
			radio.lastHtml = response;
		}
	}

	
	@Override
	public final void onResult(TrackInfo result) {
		Radio112081.showTrackInfo(radio, item, result);
	}
}
