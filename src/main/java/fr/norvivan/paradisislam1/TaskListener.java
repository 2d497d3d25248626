/*
 * Receives a LoaderTask's outcome: a failure without data, or the list the task built, which may
 * be empty.
 */
package fr.norvivan.paradisislam1;

import android.os.Parcelable;

import java.util.ArrayList;

/** Told on the main thread how a LoaderTask ended; a cancelled task tells nothing. */
public interface TaskListener {
    void onTaskFailed();

    void onTaskCompleted(ArrayList<Parcelable> data);
}
