package com.galravik.usanycradio;

/**
 * Result handler for a Shoutcast info lookup on one item.
 */
final class Radio112091Closure15 implements ShoutcastInfoTask.ResultListener {
	final Radio112091 radio;
	final AudioItem item;
	
	/**
	 * Constructor
	 * @param radio a reference to the Radio112091 instance
	 * @param item the item in question
	 */
	Radio112091Closure15(Radio112091 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo result) {
		Radio112091.showTrackInfo(radio, item, result);
	}
	
	@Override
	public final void onError(String rawHtml, int error) {
		// Only error codes -1 and -3 keep the raw HTML. Other errors are ignored.
		if (error == -1 || error == -3) {
			radio.lastBadHtml = rawHtml;
		}
	}
}
