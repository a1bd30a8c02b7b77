/*
 * Runnable that shows track info with only the title and description, blanking the other fields;
 * unlike Closure16, it clears the info task before filling the fields.
 */
package com.galravik.usanycradio;

final class Radio112095Closure17 implements Runnable
{
final Radio112095 radio;
final AudioItem track;

Radio112095Closure17(final Radio112095 radio, final AudioItem track)
{
this.radio = radio;
this.track = track;
}

@Override
public final void run()
{
radio.removeDialog(3);
Radio112095.clearPendingItem(radio);

Radio112095.clearTrackInfoTask(radio);

radio.trackInfoTitle = track.title;
radio.trackInfoArtist = "";
radio.trackInfoAlbum = "";
radio.trackInfoYear = "";
radio.trackInfoShoutcast = "";
radio.trackInfoDescription = track.description;

Radio112095.clearTrackInfoScrollY(radio);

radio.showingTrackInfo = true;

radio.showDialog(2);
}
}
