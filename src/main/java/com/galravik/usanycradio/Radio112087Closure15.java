package com.galravik.usanycradio;

import com.galravik.usanycradio.TrackInfoDownloader.DownloadListener;

final class Radio112087Closure15 implements DownloadListener {
	final Radio112087 owner;
	final AudioItem item;
	
	Radio112087Closure15(Radio112087 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackDownloaded(TrackResult trackResult) {
		Radio112087.access$3100(owner, item, trackResult);
	}
	
	@Override
	public final void onDownloadError(String badHtml, int errorCode) {
		if (errorCode == -3
				|| errorCode == -1) {
			owner.lastBadHtml = badHtml;
		}					
	}
}
