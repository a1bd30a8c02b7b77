package com.galravik.usanycradio;

// Receives the tags read by AssetInfoTask or RemoteInfoTask (null when they could not be read)
public interface TrackInfoCallback {
    void onTrackDetails(TrackDetails details);
}
