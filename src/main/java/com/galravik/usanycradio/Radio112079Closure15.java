/*
 * Sends a Shoutcast info result for one AudioItem to Radio112079.showTrackInfo; on error it keeps
 * the message in outer.lastBadHtml, but only for status codes -3 and -1.
 */
package com.galravik.usanycradio;

final class Radio112079Closure15 implements ShoutcastInfoTask.ResultListener
{
	final Radio112079 outer;
	final AudioItem item;
	Radio112079Closure15(final Radio112079 outer,
						  final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onResult(TrackInfo trackInfo)
	{
		Radio112079.showTrackInfo(outer, item, trackInfo);
	}
	@Override
	public final void onError(String message, final int statusCode)
	{
		if (statusCode == -3 || statusCode == -1) {
			outer.lastBadHtml = message;
		}
	}
}
