/*
 * Reads the tags of an audio file packed in the app's assets on a LoaderTask background thread.
 * The tags are read through MediaMetadataRetriever, and the result list is built by
 * UriMetadataTask.readAlbumInfo. The retriever and the descriptor are released on every path.
 */
package fr.norvivan.paradisislam1;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayList;

/** Reads artist, album and year from a bundled asset; completes with an AlbumInfo. */
public class AssetMetadataTask extends LoaderTask<AssetFileDescriptor> {
    public AssetMetadataTask(TaskListener listener) {
        super(listener);
    }

    @Override
    protected ArrayList<Parcelable> doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select the file's own bytes within the descriptor it is opened
            // from.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return UriMetadataTask.readAlbumInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A failed read completes the task with null rather than a list.
            return null;
        } finally {
            // This runs on success and failure alike, so neither the retriever nor the asset
            // descriptor is left open.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Exceptions thrown by release are caught, so a cleanup failure in a finally block does not
     * replace the task's result.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
