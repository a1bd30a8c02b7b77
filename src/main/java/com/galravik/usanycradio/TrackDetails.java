package com.galravik.usanycradio;

import android.media.MediaMetadataRetriever;

// Tags of a non-stream track: artist, album and year ("" when unknown)
public class TrackDetails {

    public final String artist;
    public final String album;
    public final String year;

    // reads the tags from a retriever whose data source is set
    TrackDetails(MediaMetadataRetriever retriever) {
        final String trackArtist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        artist = trackArtist.length() > 0 ? trackArtist : tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        final String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
