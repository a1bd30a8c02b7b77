package com.galravik.usanycradio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Foreground service that marks a finished download in an audio cache file other than the current one
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    // action SET_DOWNLOADED, the only one
    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.galravik.usanycradio.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.galravik.usanycradio.extra.KEY");
        String action = "com.galravik.usanycradio.AudioCacheUpdater.broadcast.SAVED";
        try {
            // the map in memory, if that file is loaded, so that its next save keeps the change
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    AudioCacheLoader.readFile(this, fileName, cacheMap);
                } catch (FileNotFoundException e) {
                    // a new cache file
                }
            }
            cacheMap.putPath(key, intent.getStringExtra("com.galravik.usanycradio.extra.PATH"));
            cacheMap.setFlag(key, true);
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeFile(this, fileName, cacheMap);
        } catch (IOException | IllegalArgumentException e) {
            action = "com.galravik.usanycradio.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
