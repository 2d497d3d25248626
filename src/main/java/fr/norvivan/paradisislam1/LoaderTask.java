/*
 * Base class for background loads that produce a list of Parcelables. Subclasses supply
 * doInBackground, and this class passes the result to a listener on the main thread.
 */
package fr.norvivan.paradisislam1;

import android.os.AsyncTask;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Loads in the background and reports to its TaskListener: a null result from doInBackground is a
 * failure, any list (even an empty one) a completion.
 */
public abstract class LoaderTask<Params> extends AsyncTask<Params, Void, ArrayList<Parcelable>> {
    private final TaskListener listener;

    protected LoaderTask(TaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ArrayList<Parcelable> result) {
        // With no listener, the result is dropped.
        if (listener == null) {
            return;
        }
        if (result == null) {
            listener.onTaskFailed();
        } else {
            listener.onTaskCompleted(result);
        }
    }
}
