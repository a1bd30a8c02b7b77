package com.galravik.usanycradio;

/**
 * A result listener for Shoutcast track info requests. Keeps the last
 * response that could not be used.
 */
final class Radio112106Closure15 implements ShoutcastInfoTask.ResultListener {

	/**
	 * 
	 * @param radio Main Radio Activity
	 * @param item audio item for which Shoutcast TrackInfo is being loaded
	 */
	Radio112106Closure15(final Radio112106 radio, 
			final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(final TrackInfo trackInfo) {
		Radio112106.showTrackInfo(this.radio, this.item, trackInfo);
	}
	
	@Override
	public final void onError(final String trackInfoResponse, 
			final int status) {
		// Only statuses -3 and -1 keep the response in lastBadHtml. Other errors are ignored and
		// keep the previous value.
		switch (status) {
			case -3:
			case -1:
				this.radio.lastBadHtml = trackInfoResponse;
				break;
		}
	}

	final Radio112106 radio;
	final AudioItem item;
}
