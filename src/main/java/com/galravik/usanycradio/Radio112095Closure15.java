/*
 * Result listener for a ShoutcastInfoTask, bound to one radio screen and one track: a result is
 * passed to showTrackInfo, and error codes -3 and -1 record the URL.
 */
package com.galravik.usanycradio;

final class Radio112095Closure15 implements ShoutcastInfoTask.ResultListener
{
	final Radio112095 radio;
	final AudioItem track;

	Radio112095Closure15(final Radio112095 radio, final AudioItem track)
	{
		this.radio = radio;
		this.track = track;
	}

	@Override
	public final void onResult(final TrackInfo trackInfo)
	{
		Radio112095.showTrackInfo(radio, track, trackInfo);
	}

	@Override
	public final void onError(final String url, final int message)
	{
		// Any other code is ignored and leaves lastFailedUrl unchanged.
		if (message == -3 || message == -1)
		{
			radio.lastFailedUrl = url;
		}
	}
}
