/*
 * Shows dialog 2 with only the item's title and description after removing dialog 3 and clearing
 * the pending item and task. Artist, album, year and Shoutcast fields are set to empty strings.
 */
package com.galravik.usanycradio;

final class Radio112105Closure17 implements Runnable
{
	final Radio112105 radio;
	final AudioItem item;

	Radio112105Closure17(Radio112105 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);

		Radio112105.clearPendingItem(radio);
		Radio112105.clearTrackInfoTask(radio);

		radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		Radio112105.clearTrackInfoScrollY(radio);

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
