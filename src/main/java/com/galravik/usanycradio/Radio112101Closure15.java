/*
 * Receives the outcome of a Shoutcast info lookup for one audio item: a result goes to
 * Radio112101.showTrackInfo, while errors are mostly ignored.
 */
package com.galravik.usanycradio;

final class Radio112101Closure15
		implements ShoutcastInfoTask.ResultListener
	{
	final Radio112101 radio;
	final AudioItem item;

	Radio112101Closure15(Radio112101 radio, AudioItem item)
		{
		this.radio = radio;
		this.item = item;
		}

	@Override
	public final void onResult(TrackInfo trackInfo)
		{
        Radio112101.showTrackInfo(radio, item, trackInfo);
		}

	@Override
	public final void onError(String message, int code)
		{
        // Only error codes -3 and -1 keep the message in radio.lastBadHtml; any other code is
        // dropped.
        if ((code != -3) && (code != -1)) {
            return;
        }
        radio.lastBadHtml = message;
		}
	}
