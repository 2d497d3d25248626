/*
 * Runs on the LoaderTask background path. It points a MediaMetadataRetriever at the given location
 * and wraps the artist, album and year tags in a one-item list.
 */
package fr.norvivan.paradisislam1;

import android.media.MediaMetadataRetriever;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

/** Reads artist, album and year from a file path or web uri; completes with an AlbumInfo. */
public class UriMetadataTask extends LoaderTask<String> {
    public UriMetadataTask(TaskListener listener) {
        super(listener);
    }

    @Override
    protected ArrayList<Parcelable> doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only params[0] is used; the empty header map goes with the string source form, which
            // also accepts web uris.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readAlbumInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Release runs on success and on failure alike.
            AssetMetadataTask.release(retriever);
        }
    }

    static ArrayList<Parcelable> readAlbumInfo(MediaMetadataRetriever retriever) {
        ArrayList<Parcelable> data = new ArrayList<>();
        // extractMetadata returns null for a missing tag, so any of the three values can reach
        // AlbumInfo as null.
        data.add(new AlbumInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)));
        return data;
    }
}
