/*
 * Immutable value that carries one parsed status line between components as a Parcelable. The six
 * int fields are written and read back in declaration order, followed by the title.
 */
package fr.norvivan.paradisislam1;

import android.os.Parcel;
import android.os.Parcelable;

/** One Shoutcast status line: listeners, stream status, bitrate and the current song title. */
public class TrackInfo implements Parcelable {
    /**
     * Every caller of empty() gets this single instance with all counters zero and an empty title,
     * so it must stay immutable; all fields are final.
     */
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    public TrackInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                     int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one "no info" instance; callers compare with it by reference. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in CREATOR; a new field has to go into both at the
        // same position.
        dest.writeInt(currentListeners);
        dest.writeInt(streamStatus);
        dest.writeInt(peakListeners);
        dest.writeInt(maxListeners);
        dest.writeInt(uniqueListeners);
        dest.writeInt(bitrate);
        dest.writeString(songTitle);
    }

    public static final Creator<TrackInfo> CREATOR = new Creator<TrackInfo>() {
        @Override
        public TrackInfo createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads line up with the writes: six
            // ints, then the title.
            return new TrackInfo(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(),
                    in.readInt(), in.readString());
        }

        @Override
        public TrackInfo[] newArray(int size) {
            return new TrackInfo[size];
        }
    };
}
