package com.galravik.usanycradio;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

// Reads the tags of a track that is neither a stream nor an asset (a remote URL or a path)
public class RemoteInfoTask extends TrackInfoTask<String, TrackDetails> {

    private final TrackInfoCallback callback;

    public RemoteInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(String... urls) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackDetails(retriever);
        } catch (RuntimeException e) {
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
