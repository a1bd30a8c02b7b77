/*
 * Copies an audio item, either from the app's assets or from its URL, into the public alarms,
 * notifications or ringtones folder chosen by the requested type. It then registers the copy with
 * the media store under the matching flag and makes it the system default for that type. It
 * reports the outcome with a local broadcast whose action is the prefix plus RINGTONE_SET or
 * ERROR.
 */
package com.galravik.usanycradio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

// Service that copies a track to external storage and makes it the default ringtone, notification or alarm sound
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of every extra name and of both broadcast actions.
     */
    private static final String PREFIX = "com.galravik.usanycradio.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR after an IOException or when the media store insert returns null.
        String result = "ERROR";
        try {
            // Alarm maps to ALARMS and notification to NOTIFICATIONS; any other type value goes to
            // RINGTONES.
            File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
                    ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            directory.mkdirs();
            // Named after the last segment of the item's uri, so "a/b/bell.mp3" gives bell.mp3. An
            // existing file of that name is overwritten.
            File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
            // Asset items are opened at folder + "/" + uri inside the assets, and other items as a
            // URL.
            InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    // The nested finally blocks close both streams even when the copy throws.
                    out.close();
                }
            } finally {
                in.close();
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For the three known types exactly one flag is true. Any other type value leaves all
            // three false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Sent on success and after a caught IOException alike.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
