/*
 * Shows the track info dialog with only the item's title and description, blanking the artist,
 * album, year and Shoutcast fields. It removes dialog 3 and clears the pending item and task
 * first.
 */
package com.galravik.usanycradio;

final class Radio112118Closure17  implements Runnable
{
    final Radio112118  radio;
    final AudioItem item;
    
    Radio112118Closure17(final Radio112118 async, final AudioItem item) {
    	super();
        this.radio = async;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio112118.clearPendingItem(this.radio);
        Radio112118.clearTrackInfoTask(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio112118.clearTrackInfoScrollY(this.radio);
        // The flag is set before showDialog(2) is called.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
