/*
 * Handles track details for one item: it closes dialog 3, clears the pending item and info task,
 * fills the owner's track-info fields, resets the scroll and shows dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112094Closure16 implements TrackInfoCallback {
	final Radio112094 owner;
	final AudioItem item;
	
	Radio112094Closure16(Radio112094 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
      	owner.removeDialog(3);
       	Radio112094.clearPendingItem(owner);
       	owner.trackInfoTitle = item.title;
       	// With null details, artist, album and year become empty strings, so the dialog shows only
       	// the item's title and description.
       	if (trackDetails != null) {
       		owner.trackInfoArtist = trackDetails.artist;
       		owner.trackInfoAlbum = trackDetails.album;
       		owner.trackInfoYear = trackDetails.year;
          } else {
       		owner.trackInfoArtist = "";
           	owner.trackInfoAlbum = "";
          	owner.trackInfoYear = "";        		
           }
          	owner.trackInfoShoutcast = "";
          	owner.trackInfoDescription = item.description;
          	Radio112094.clearTrackInfoScrollY(owner);
           	owner.showingTrackInfo = true;
           	Radio112094.clearTrackInfoTask(owner);
           	owner.showDialog(2);    
      }
}
