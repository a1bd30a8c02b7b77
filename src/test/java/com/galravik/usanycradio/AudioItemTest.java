/*
 * Writes an AudioItem into a Parcel and reads it back through CREATOR, then checks that the copy
 * matches the original and keeps its description, album, artist, year and asset type.
 */
package com.galravik.usanycradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// AudioItem crosses intents and bundles as a Parcelable
@RunWith(RobolectricTestRunner.class)
public class AudioItemTest {

    @Test
    public void parcelRoundTripKeepsEveryField() {
        AudioItem item = new AudioItem("song.mp3", "Song", "About", AudioItem.Type.ASSET);
        item.album = "Album";
        item.artist = "Artist";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The read position has to be rewound to zero after writing, or createFromParcel would
        // start reading past the written data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.areSame(item, copy));
        assertEquals("About", copy.description);
        assertEquals("Album, Artist, 1999", copy.album + ", " + copy.artist + ", " + copy.year);
        assertTrue(copy.isAsset());
    }
}
