/*
 * Runs the two audio screens inside Robolectric and prints each screen's title, then one line per
 * playlist row with the text of all its TextViews. It asserts nothing, so its output is for
 * reading only.
 */
package fr.norvivan.paradisislam1;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app in its host, Robolectric: the start screen opens each audio screen; prints what they show. */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() {
        // The host binds the services and runs the ones the screens start (player, playlist managers).
        Host host = new Host();
        // Indexes 0 and 1 open the two audio screens in turn.
        for (int i = 0; i < 2; i++) {
            Activity screen = Host.start(i, -1).get();
            host.deliver(null);
            System.out.println("== " + screen.getTitle());
            RecyclerView list = Host.list(screen);
            // Only rows the RecyclerView has laid out as children are printed, not every adapter
            // item.
            for (int row = 0; row < list.getChildCount(); row++)
                System.out.println("  " + texts(list.getChildAt(row)));
        }
    }

    /**
     * Walks the view tree depth-first and joins every TextView's text, each followed by a space;
     * other leaf views add nothing, so a row without text prints as an empty string.
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text.append(texts(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }
}
