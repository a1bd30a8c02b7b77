/*
 * Reads the tags of one bundled track in the background and passes them to a callback.
 * doInBackground points a MediaMetadataRetriever at the asset's bytes and builds TrackDetails from
 * it. onPostExecute then hands over those details, or null when reading failed.
 */
package com.galravik.usanycradio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

// Reads the tags of a track bundled in the assets
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {

    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files) {
        final AssetFileDescriptor file = files[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length confine reading to the asset's own bytes within its file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackDetails(retriever);
        } catch (RuntimeException e) {
            // Null reaches the callback in place of details.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onTrackDetails(details);
    }
}
