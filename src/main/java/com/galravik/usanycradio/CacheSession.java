package com.galravik.usanycradio;

// Marker for a session with the audio cache; its Listener hears of every change of a cache item
public interface CacheSession {

    interface Listener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }
}
