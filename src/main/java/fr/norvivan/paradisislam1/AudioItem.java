/*
 * Holds one track: uri, title, description, tags and TrackType. TrackType.parse turns the words of
 * the track type arrays into a kind, and the kind decides whether the uri is an asset name or a
 * link. isSameAs and areSame compare tracks by uri and kind alone, ignoring the titles and tags.
 * Items travel as Parcelables, written and read in one fixed field order.
 */
package fr.norvivan.paradisislam1;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a Playlist. The uri is an asset name (relative to the playlist's audio folder) for
 * an asset track, else a web link. It travels in Bundles and Intents, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, parsed from the plain words of the *_track_types arrays.
     */
    public enum TrackType {
        ASSET, FILE, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** "asset", "file", "stream" or "podcast"; any other word is a FILE. */
        static TrackType parse(String word) {
            // The word is trimmed and compared without case, and null counts as "". Example: "
            // Stream " gives STREAM, while "video" or null gives FILE.
            for (TrackType type : values())
                if (type.name().equalsIgnoreCase(word == null ? "" : word.trim()))
                    return type;
            return FILE;
        }
    }

    /**
     * One shared instance, so callers can recognise it by reference.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    public String    title;
    public String    album;
    public String    artist;
    public String    year;
    public String    description;
    public String    uri;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri         = uri;
        this.title       = title;
        this.description = description;
        this.trackType   = trackType;
    }

    /** The "no item" sentinel. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isWebUrl() {
        // Only http and https links count; any other scheme, or a null uri, is not a web link.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A remote track can be downloaded to the offline cache. */
    public boolean isDownloadable() {
        // An asset never counts as downloadable, even when its uri looks like a link.
        return !isAsset() && isWebUrl();
    }

    /** Same track: same uri and same kind. */
    public boolean isSameAs(AudioItem other) {
        // Title, description and tags are not compared, so the same track with different text is
        // still the same.
        return other != null && TextUtils.equals(uri, other.uri) && trackType == other.trackType;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a non-null item do not.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads in exactly this order, and trackType must not be null here
        // because its name is written.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(trackType.name());
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.album  = in.readString();
            item.artist = in.readString();
            item.year   = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
