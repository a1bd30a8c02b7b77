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
		Radio112101.access$5200(radio);
        Radio112101.access$5400(radio);
        radio.infoTitle = item.title;
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoGenre = "";
        radio.infoComment = "";
        radio.infoUrl = item.url;
        Radio112101.access$5000(radio);
        radio.showingInfo = true;
        radio.showDialog(2);
		}
	}
