/*
 * Loads an audio cache file on the service's worker thread. onHandleIntent reads the named file
 * into a fresh map through readFile, and registers the map with AudioCacheService only when the
 * whole read succeeded. It then sends a local broadcast of LOADED, FILE_NOT_FOUND or ERROR that
 * carries the file name and echoes the request's MERGE_AND_DELETE flag, which is false when
 * absent.
 */
package com.galravik.usanycradio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

// Service that reads an audio cache file into a new map, registers it with AudioCacheService and reports by local broadcast
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.galravik.usanycradio.extra.FILENAME");
        // The new map has no delete listener, and it is dropped unregistered when reading fails
        // part-way.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        String action;
        try {
            readFile(this, fileName, cacheMap);
            AudioCacheService.registerCacheMap(fileName, cacheMap);
            action = "com.galravik.usanycradio.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.galravik.usanycradio.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            action = "com.galravik.usanycradio.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.galravik.usanycradio.extra.FILENAME", fileName);
        broadcast.putExtra("com.galravik.usanycradio.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.galravik.usanycradio.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    // reads the cache file of that name in the app's files into the map
    static void readFile(Context context, String fileName, AudioCacheMap cacheMap) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            cacheMap.readFrom(in);
        }
    }
}
