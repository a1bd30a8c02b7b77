/*
 * Runnable that removes dialog 3, clears the pending item and task, and opens dialog 2 for the
 * item. The dialog shows only the title and description, and the artist, album, year and Shoutcast
 * fields are left empty.
 */
package com.galravik.usanycradio;

final class Radio112084Closure17
    implements Runnable
{

    Radio112084Closure17(Radio112084 param1, AudioItem audioitem)
    {
        radio = param1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio112084.clearPendingItem(radio);
        Radio112084.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio112084.clearTrackInfoScrollY(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio112084 radio;
    final AudioItem item;
}
