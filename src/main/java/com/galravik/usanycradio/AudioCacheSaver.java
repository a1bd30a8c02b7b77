/*
 * Saves the cache map that AudioCacheService holds under the requested file name. Every start runs
 * the service in the foreground with the cache notification, and onHandleIntent writes the map
 * through writeFile. A local broadcast of SAVED or ERROR then carries the file name. A name with
 * no registered map is reported as ERROR without any writing.
 */
package com.galravik.usanycradio;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Foreground service that writes a registered cache map to its audio cache file and reports by local broadcast
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Enters the foreground on every start, before super queues the intent for onHandleIntent.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.galravik.usanycradio.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        // ERROR is the default, and it stays when no map is registered or when writing throws.
        String action = "com.galravik.usanycradio.AudioCacheSaver.broadcast.ERROR";
        if (cacheMap != null) {
            try {
                writeFile(this, fileName, cacheMap);
                action = "com.galravik.usanycradio.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.galravik.usanycradio.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    // the notification of the services that write cache files, on AudioCacheService's channel
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }

    // writes the map to the cache file of that name in the app's files, through a temporary file
    static void writeFile(Context context, String fileName, AudioCacheMap cacheMap) throws IOException {
        String tempName = fileName + ".tmp";
        // try-with-resources closes the stream before the rename, so the whole file is flushed
        // first.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(tempName, Context.MODE_PRIVATE)))) {
            cacheMap.writeTo(out);
        }
        // Writing to a temporary name and renaming afterwards leaves the previous cache file in
        // place if writing fails. A failed rename is reported as an IOException and leaves the
        // .tmp file behind.
        if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(fileName))) {
            throw new IOException("Unable to write " + fileName);
        }
    }
}
