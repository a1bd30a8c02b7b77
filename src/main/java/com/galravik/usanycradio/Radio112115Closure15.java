package com.galravik.usanycradio;

/**
 * Result for Shoutcast Track Info task.
 */
final class Radio112115Closure15 implements ShoutcastInfoTask.ResultListener {
	/**
	 * Hands the result to Radio112115.showTrackInfo along with the item captured when this
	 * listener was built.
	 */
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		Radio112115.showTrackInfo(radio, item, trackInfo);
	}

	Radio112115Closure15(Radio112115 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onRawResponse(String rawTrackInfo, int srvrRespTime) {
		// Remember the raw response for the -3 and -1 result codes.
		if ((srvrRespTime == -3) || (srvrRespTime == -1)) {
			radio.lastBadHtml = rawTrackInfo;
		}
	}

	final Radio112115 radio;
	final AudioItem item;
}
