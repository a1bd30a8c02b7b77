/*
 * Describes one playlist track by its URI, title, description and type, plus an optional album,
 * artist and year. It travels between components as a Parcelable, and writeToParcel and CREATOR
 * share the same field order.
 */
package com.galravik.usanycradio;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

// One track of a playlist: a bundled asset, a remote file or a live stream
public class AudioItem implements Parcelable {

    // Kind of track, named by the token of the station's track_types array
    public enum Type {
        ASSET,
        FILE,
        STREAM,
        PLAYLIST;

        static Type fromToken(String token) {
            // Locale.ROOT keeps the case mapping independent of the device language; a token that
            // names no Type throws IllegalArgumentException.
            return valueOf(token.toUpperCase(Locale.ROOT));
        }

        String token() {
            return name().toLowerCase(Locale.ROOT);
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in the order writeToParcel wrote them: uri, title, description and
            // type name, then album, artist and year.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    // A placeholder that matches no track
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.FILE);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same, while a null and a non-null do not.
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        return type == Type.FILE;
    }

    // True when uri is a network address
    public boolean isRemote() {
        // PLAYLIST items count as remote too, since only ASSET is excluded.
        return type != Type.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        // Only uri and title are compared; description, type and the tags are ignored.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type is written by name, and CREATOR restores it with valueOf.
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }
}
