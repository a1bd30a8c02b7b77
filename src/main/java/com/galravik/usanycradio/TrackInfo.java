package com.galravik.usanycradio;

// Status of a Shoutcast server as read from its /7.html page
public class TrackInfo {

    private static final TrackInfo Empty = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    TrackInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    // the shared instance meaning "no information"; callers compare with it by identity
    public static TrackInfo empty() {
        return Empty;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
