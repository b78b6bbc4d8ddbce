package com.norterio.mckekeleutozen;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file (relative to the playlist's folder), a file, an http URL or
 * a live stream.
 */
public class AudioItem implements Parcelable {

    /** The track types of the screens' *_track_types arrays. */
    public enum TrackType {
        /** An asset, a file or an http URL. */
        AUDIO,
        /** A live stream with a status page. */
        STREAM,
        /** A remote M3U list (one URL a line) that the playlist manager fetches and expands. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type named by an array entry, in any case; AUDIO for an unknown or empty one. */
        public static TrackType fromString(String s) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(s)) {
                    return type;
                }
            }
            return AUDIO;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.AUDIO);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type = TrackType.AUDIO;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that stands for no track; it is the same track as no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** The uri is a network URL. */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** The track can be downloaded to the cache. */
    public boolean isCacheable() {
        return isRemote();
    }

    /** The uri is a path in the app's assets, relative to the playlist's folder. */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains("://") && !uri.startsWith("/");
    }

    public boolean sameTrack(AudioItem other) {
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        return a != null && a.sameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.AUDIO);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
