package com.galravik.usanycradio;

// One entry of the audio cache: its state, its file and whether that file is in the cache
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    public CacheState state = CacheState.NONE;
    public String fileName = "";
    public boolean cached;
    int number;

    public static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.fileName = fileName;
        item.cached = cached;
        item.number = number;
        return item;
    }
}
