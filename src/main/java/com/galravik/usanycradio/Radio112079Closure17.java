/*
 * Runnable that shows dialog 2 for one AudioItem with no track details. It removes dialog 3,
 * clears the pending item and track info task, then fills only the title and description, leaving
 * the other info fields empty.
 */
package com.galravik.usanycradio;

final class Radio112079Closure17 implements Runnable
{
	final Radio112079 outer;
	final AudioItem item;
	Radio112079Closure17(final Radio112079 outer,
						  final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void run() 
	{
		outer.removeDialog(3);
		Radio112079.clearPendingItem(outer);
		Radio112079.clearTrackInfoTask(outer);
		outer.infoTitle 	= item.title;
        final String emptyString = "";
		outer.infoArtist  = emptyString;
		outer.infoAlbum   = emptyString;
		outer.infoYear    = emptyString;
		outer.infoShoutcast = emptyString;
		outer.infoDescription = item.description;
		Radio112079.clearTrackInfoScrollY(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
