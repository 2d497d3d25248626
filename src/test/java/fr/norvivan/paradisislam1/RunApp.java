package fr.norvivan.paradisislam1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app in its host, Robolectric: the start screen opens each audio screen; prints what they show. */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws ClassNotFoundException {
        // The host binds services by the binders it is given.
        bind(AudioService.class, "fr.norvivan.paradisislam1.audio.action.START");
        bind(AudioCacheService.class, "fr.norvivan.paradisislam1.AudioCache.action.START");
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView entries = start.getListView();
        for (int i = 0; i < 2; i++) {
            entries.performItemClick(null, i, i);
            Intent intent = shadowOf(start).getNextStartedActivity();
            Activity screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            shadowOf(screen.getMainLooper()).idle();
            System.out.println("== " + entries.getItemAtPosition(i) + ": " + screen.getTitle());
            RecyclerView list = screen.findViewById(R.id.recycler);
            for (int row = 0; row < list.getChildCount(); row++)
                System.out.println("  " + texts(list.getChildAt(row)));
        }
    }

    private static void bind(Class<? extends Service> type, String action) {
        Service service = Robolectric.setupService(type);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action, null, service, type), new ComponentName(service, type), service.onBind(new Intent(service, type)));
    }

    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text.append(texts(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }
}
