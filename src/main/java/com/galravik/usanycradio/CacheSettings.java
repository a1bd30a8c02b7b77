package com.galravik.usanycradio;

// Cache settings: files are kept in the cache, and queued items are downloaded on their own
public final class CacheSettings {

    private CacheSettings() {
    }

    public static boolean isEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
