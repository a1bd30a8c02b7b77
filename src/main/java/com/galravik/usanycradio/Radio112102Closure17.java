/*
 * Fallback that shows dialog 2 with only the item's title and description, after removing dialog 3
 * and clearing the pending item and task, leaving artist, album, year and shoutcast fields blank.
 */
package com.galravik.usanycradio;

final class Radio112102Closure17 implements Runnable {

	final AudioItem item;
	final Radio112102 outer;
	
	Radio112102Closure17(final Radio112102 outerInstance,
			final AudioItem item) {
		outer=outerInstance;
		this.item=item;
	}

	@Override
	public final void run() {
		
		outer.removeDialog(3);
		
		Radio112102.clearPendingItem(outer);
		
		Radio112102.clearTrackInfoTask(outer);
		
		outer.trackInfoTitle=item.title;
		outer.trackInfoArtist="";
		outer.trackInfoAlbum="";
		outer.trackInfoYear="";
		outer.trackInfoShoutcast="";
		outer.trackInfoDescription=item.description;
		
		Radio112102.clearTrackInfoScrollY(outer);
		
		outer.showingTrackInfo=true;
		
		outer.showDialog(2);
		
	}

}
