/*
 * Holds one playlist sound and passes it between components as a Parcelable, where writeToParcel
 * and the Parcel constructor handle the seven fields in the same order, with type written as its
 * enum name. The uri's scheme decides how the item is reached (isAsset, isDownloadable), isSame
 * compares items by their normalized uri alone, and equals compares every field.
 */
package com.garvevik.toiletflushing;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sound of a playlist. A uri without a scheme names a file in the playlist's audio folder
 * of the assets; http and https uris are remote.
 */
public class AudioItem implements Parcelable {
    /**
     * empty() hands out this one instance each time, with empty uri and title, FILE type and the
     * other text fields null.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", Type.FILE);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public Type type;

    public enum Type {
        FILE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Reads a track type as the resources spell it ("file", "stream"); others are files. */
        public static Type fromName(String name) {
            return "stream".equalsIgnoreCase(name) ? STREAM : FILE;
        }
    }

    public AudioItem(String uri, String title, Type type) {
        this.uri = uri;
        this.title = title;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        this.title = in.readString();
        this.artist = in.readString();
        this.album = in.readString();
        this.year = in.readString();
        this.uri = in.readString();
        this.description = in.readString();
        // valueOf matches the name written by writeToParcel; a name outside the enum would throw
        // here.
        this.type = Type.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null, or both name the same uri, ignoring case. */
    public static boolean isSame(AudioItem first, AudioItem second) {
        if (first == null || second == null) {
            // Two nulls count as the same; a null and an item never do.
            return first == second;
        }
        return first.uri != null && second.uri != null
                && normalizeUri(first.uri).equalsIgnoreCase(normalizeUri(second.uri));
    }

    /** Trims the uri and drops a trailing slash, so spellings of one address compare equal. */
    public static String normalizeUri(String uri) {
        String normalized = uri.trim();
        // Every trailing slash is stripped, so "x//" becomes "x" and "/" becomes the empty string.
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    private String getScheme() {
        return this.uri != null ? Uri.parse(this.uri).getScheme() : null;
    }

    public boolean hasShareableUri() {
        // An item is shareable exactly when it is downloadable, that is, when its uri is http or
        // https.
        return this.isDownloadable();
    }

    public boolean isDownloadable() {
        String scheme = this.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public boolean isAsset() {
        // A relative path such as "dir/a.mp3" parses with no scheme, so it counts as an asset; an
        // empty uri does not.
        return this.uri != null && this.uri.length() > 0 && this.getScheme() == null;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return ObjectUtils.equal(this.title, item.title) && ObjectUtils.equal(this.artist, item.artist)
                && ObjectUtils.equal(this.album, item.album) && ObjectUtils.equal(this.year, item.year)
                && ObjectUtils.equal(this.uri, item.uri) && ObjectUtils.equal(this.description, item.description)
                && this.type == item.type;
    }

    @Override
    public int hashCode() {
        // Only the uri is hashed, which agrees with equals, since items that are equal always have
        // equal uris.
        return this.uri != null ? this.uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.title);
        out.writeString(this.artist);
        out.writeString(this.album);
        out.writeString(this.year);
        out.writeString(this.uri);
        out.writeString(this.description);
        // The type must be non-null, as its name is written unguarded.
        out.writeString(this.type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
