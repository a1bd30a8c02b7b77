/*
 * Shows dialog 2 for one item using only its title and description, after removing dialog 3 and
 * clearing the pending item and track-info task.
 */
package com.galravik.usanycradio;

final class Radio112101Closure17
		implements Runnable
	{
	final Radio112101 radio;
	final AudioItem item;

	Radio112101Closure17(Radio112101 radio, AudioItem item)
		{
		this.radio = radio;
		this.item = item;
		}

	@Override
	public final void run()
		{
		radio.removeDialog(3);
		Radio112101.clearPendingItem(radio);
        Radio112101.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        // Blanking these keeps values from a previously shown item out of the dialog.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio112101.clearTrackInfoScrollY(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
		}
	}
