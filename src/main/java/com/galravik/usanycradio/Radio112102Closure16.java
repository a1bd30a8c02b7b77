/*
 * When details arrive for one AudioItem, removes dialog 3, clears the pending item and task, fills
 * the outer track-info fields and shows dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112102Closure16 implements TrackInfoCallback {
	
	final AudioItem item;
	final Radio112102 outer;
	
	Radio112102Closure16(final Radio112102 outerInstance,
			final AudioItem item) {
		outer=outerInstance;
		this.item=item;
	}
	

	@Override
	public final void onTrackDetails(final TrackDetails details) {
		
		outer.removeDialog(3);
		
		Radio112102.clearPendingItem(outer);
		
		outer.trackInfoTitle=item.title;
		
		// With null details, artist, album and year are blanked, while title and description still
		// come from the item.
		if (details!=null) {
			
			outer.trackInfoArtist=details.artist;
			outer.trackInfoAlbum=details.album;
			outer.trackInfoYear=details.year;
			
		} else {
			
			outer.trackInfoArtist="";
			outer.trackInfoAlbum="";
			outer.trackInfoYear="";
			
		}
		
		outer.trackInfoShoutcast="";
		
		outer.trackInfoDescription=item.description;

		Radio112102.clearTrackInfoScrollY(outer);
		
		outer.showingTrackInfo=true;

		Radio112102.clearTrackInfoTask(outer);
		
		outer.showDialog(2);
		
	}

}
