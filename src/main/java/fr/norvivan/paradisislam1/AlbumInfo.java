/*
 * Carries an audio file's artist, album and year as a Parcelable. The three strings are written
 * and read back in one fixed order: artist, album, year.
 */
package fr.norvivan.paradisislam1;

import android.os.Parcel;
import android.os.Parcelable;

/** The tags of an audio file that the track info dialog shows; any of them may be null. */
public class AlbumInfo implements Parcelable {
    public final String artist;
    public final String album;
    public final String year;

    public AlbumInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes must match the reads in createFromParcel; writeString takes
        // null, so a missing tag comes back as null.
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AlbumInfo> CREATOR = new Creator<AlbumInfo>() {
        @Override
        public AlbumInfo createFromParcel(Parcel in) {
            return new AlbumInfo(in.readString(), in.readString(), in.readString());
        }

        @Override
        public AlbumInfo[] newArray(int size) {
            return new AlbumInfo[size];
        }
    };
}
