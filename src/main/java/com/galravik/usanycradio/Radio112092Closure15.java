/*
 * Passes the results of a ShoutcastInfoTask for one item to Radio112092: track info goes to
 * showTrackInfo, and only reports with code -3 or -1 are kept in lastFailedHtml.
 */
package com.galravik.usanycradio;

final class Radio112092Closure15 implements ShoutcastInfoTask.ResultListener {
	final Radio112092 radio;
	final AudioItem item;

	Radio112092Closure15(final Radio112092 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		Radio112092.showTrackInfo(radio, item, trackInfo);
	}

	@Override
	public final void onReport(final String report, final int reportCode) {
		if (reportCode == -3
			|| reportCode == -1)
			radio.lastFailedHtml = report;
	}
}
