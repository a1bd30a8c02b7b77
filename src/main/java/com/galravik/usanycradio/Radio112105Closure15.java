/*
 * Passes Shoutcast track info, together with the stored item, to Radio112105.showTrackInfo, and on
 * error codes -3 or -1 keeps the returned HTML in lastBadHtml.
 */
package com.galravik.usanycradio;

final class Radio112105Closure15 implements ShoutcastInfoTask.ResultListener
{
	final Radio112105 radio;
	final AudioItem item;

	Radio112105Closure15(Radio112105 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo trackInfo)
	{
		Radio112105.showTrackInfo(this.radio, this.item, trackInfo);
	}

	@Override
	public final void onError(String html, int responseCode)
	{
		if (responseCode == -3  ||  responseCode == -1)
		{
			this.radio.lastBadHtml = html;
		}
	}
}
