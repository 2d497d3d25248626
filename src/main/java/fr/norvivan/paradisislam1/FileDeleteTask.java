/*
 * Deletes a batch of files on a background thread and hands one combined result to a callback on
 * the main thread.
 */
package fr.norvivan.paradisislam1;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the files at the given paths off the main thread and tells the callback on it. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        /** success is false when any of the files is still there. */
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that was already missing counts as deleted. Only a failed delete that leaves
            // the file in place clears success, and the loop still tries the remaining paths.
            if (!file.delete() && file.exists())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
