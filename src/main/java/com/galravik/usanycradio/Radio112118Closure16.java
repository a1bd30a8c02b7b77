/*
 * Receives track details for an item and shows them in dialog 2. It first removes dialog 3 and
 * clears the pending item, then fills the title and description from the item and the artist,
 * album and year from the details. When the details are null, those three fields are set to empty
 * strings.
 */
package com.galravik.usanycradio;

final class Radio112118Closure16  implements TrackInfoCallback
{
    final Radio112118  radio;
    final AudioItem item;
    
    Radio112118Closure16(final Radio112118 async, final AudioItem item) {
    	super();
        this.radio = async;
        this.item = item;
    }
    
    @Override
    public final void onTrackDetails(final TrackDetails info) {
        this.radio.removeDialog(3);
        Radio112118.clearPendingItem(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The Shoutcast field is always blanked on this path.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio112118.clearTrackInfoScrollY(this.radio);
        this.radio.showingTrackInfo = true;
        Radio112118.clearTrackInfoTask(this.radio);
        this.radio.showDialog(2);
    }
}
