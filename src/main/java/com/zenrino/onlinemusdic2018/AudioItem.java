/*
 * Describes a track by its uri, its type and optional tag fields, and travels between components
 * as a Parcelable. Identity for matching rows is type plus uri, never the tags. The type decides
 * how the track is opened: assets come from the app, and FILE items with an http or https uri can
 * be downloaded.
 */
package com.zenrino.onlinemusdic2018;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, an asset of the app, or a remote file that can be
 * downloaded. The type names are the values of the Radio2427NN_track_types arrays.
 */
public class AudioItem implements Parcelable {

    public enum ItemType {
        LIVE_STREAM("stream"),
        REMOTE_PLAYLIST("playlist"),
        ASSET("asset"),
        FILE("file");

        /**
         * Lower-case name as written in the arrays; fromName matches it while ignoring case.
         */
        final String typeName;

        ItemType(String typeName) {
            this.typeName = typeName;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Throws IllegalArgumentException for a name that is not one of the four type names.
         */
        static ItemType fromName(String typeName) {
            for (ItemType type : values()) {
                // The input is trimmed and compared ignoring case, so " Stream " gives
                // LIVE_STREAM. A null name becomes "", which matches no type and so ends in the
                // exception.
                if (type.typeName.equalsIgnoreCase(typeName != null ? typeName.trim() : "")) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + typeName);
        }
    }

    /**
     * Its fields are empty strings and its type is FILE, so hasUrl and isDownloadable are false
     * for it.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", ItemType.FILE);

    public String title;
    public String uri;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String genre;
    public String shoutcast;
    public ItemType type;

    /**
     * The tag fields stay null until a caller sets them.
     */
    AudioItem(String uri, String title, String description, ItemType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The shared "no item" instance; isSameAs never matches it to a row.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Two null items are the same; otherwise both must be the same track.
     */
    public static boolean areSame(AudioItem first, AudioItem second) {
        // Identity is checked first, so areSame(EMPTY, EMPTY) is true even though isSameAs would
        // refuse it; a null first item with a non-null second gives false.
        return first == second || (first != null && first.isSameAs(second));
    }

    public boolean isSameAs(AudioItem other) {
        // Titles and tags are ignored, an asset and a file with the same uri differ, and a null
        // uri matches nothing.
        return other != null && this != EMPTY && other != EMPTY && type == other.type
                && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == ItemType.ASSET;
    }

    public boolean isDownloadable() {
        return type == ItemType.FILE && hasUrl();
    }

    public boolean hasUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order must match the reads in CREATOR; the type travels as its enum name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(genre);
        out.writeString(shoutcast);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the three reads take uri, title and
            // description in the order they were written. valueOf throws on an unknown type name.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    ItemType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            item.shoutcast = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
