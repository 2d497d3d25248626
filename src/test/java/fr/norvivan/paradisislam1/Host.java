/*
 * Plays the app's runtime for tests: it builds a real AudioService and AudioCacheService and
 * registers their binders with the shadow application, so a screen that binds with their START
 * intents gets these very objects. Since Robolectric only records started services, deliver drains
 * them after each user action, passing player intents to the player, handing playlist manager
 * intents to a new manager each, and keeping the rest. Static helpers open a screen through
 * MainActivity, lay out its RecyclerView so that rows exist, and drive row context menus by group
 * id. A Host must be built before any screen binds, or the binds find no service.
 */
package fr.norvivan.paradisislam1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** The app's host as the tests and RunApp play it: services bound and started, screens opened and their rows picked. */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shared player; screens bound after construction reach this instance.
     */
    final AudioService player;
    /**
     * Either the cache service passed in or one built here.
     */
    final AudioCacheService cache;
    /** The intents started for services other than the player and the playlist managers, as deliver met them. */
    final List<Intent> others = new ArrayList<>();

    /** A fresh player and cache service, handed to the screens when they bind. Every track lasts 1:01. */
    Host() {
        this(null);
    }

    /** As Host(), with the given cache service. */
    Host(AudioCacheService cacheService) {
        // The provider is static, so it replaces any one set before; 61000 ms is the 1:01 every
        // track lasts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        player = Robolectric.buildService(AudioService.class).create().get();
        // A null argument means a new cache service is built.
        cache = cacheService != null ? cacheService : Robolectric.buildService(AudioCacheService.class).create().get();
        bind(player, "audio");
        bind(cache, "AudioCache");
    }

    private void bind(Service service, String name) {
        // A bind whose intent has action "fr.norvivan.paradisislam1." + name + ".action.START" and
        // this service's class is answered with this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("fr.norvivan.paradisislam1." + name + ".action.START", null, app, service.getClass()),
                new ComponentName(app, service.getClass()), service.onBind(null));
    }

    /** Hands the player and the playlist managers the intents started so far, up to one whose action ends with last. */
    boolean deliver(String last) {
        // Idling first lets any work posted by the screen start its services before the queue is
        // read.
        idle();
        Intent intent;
        // Started services come out in the order they were started; the loop ends when none is
        // left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName()))
                player.onStartCommand(intent, 0, 1);
            else if (name.equals(Audio30779_PlaylistManager.class.getName()))
                Robolectric.buildService(Audio30779_PlaylistManager.class).create().get().onHandleIntent(intent);
            else if (name.equals(Audio30776_PlaylistManager.class.getName()))
                Robolectric.buildService(Audio30776_PlaylistManager.class).create().get().onHandleIntent(intent);
            else
                others.add(intent);
            // Idling after each intent lets its broadcasts reach the receivers before the next one
            // is handled.
            idle();
            // String.valueOf turns a null action into "null", so an intent without action never
            // throws here. Returning at a match leaves later intents queued for the next call.
            if (last != null && String.valueOf(intent.getAction()).endsWith(last))
                return true;
        }
        // False means the queue ran empty without meeting last, always so when last is null.
        return false;
    }

    /** Builds the screen and hands over what it started. */
    <T extends Activity> T open(Class<T> type) {
        // setup runs create, start and resume before the started services are delivered.
        T screen = Robolectric.buildActivity(type).setup().get();
        deliver(null);
        return screen;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens screen 0 (Audio30776) or 1 (Audio30779) from the start screen, as a user does. */
    static ActivityController<? extends AppCompatActivity> start(int screen, int autoPlayTrack) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView choices = main.getListView();
        // Position and id are both the screen index, as the start screen's list uses them.
        choices.performItemClick(choices.getChildAt(screen), screen, screen);
        // The activity intent is taken before launch so the auto-play extra can be added to it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        if (autoPlayTrack >= 0)
            intent.putExtra("AutoPlayTrack", autoPlayTrack);
        // Any index other than 0 expects Audio30779; the assertion then checks the start screen
        // agreed.
        Class<? extends AppCompatActivity> type = screen == 0 ? Audio30776.class : Audio30779.class;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The screen's track list, laid out on a 480x800 screen. */
    static RecyclerView list(Activity a) {
        RecyclerView list = a.findViewById(R.id.recycler);
        // Without a measure and layout pass the list creates no row views, and getChildAt would
        // return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** Long-presses the row and returns its context menu. */
    static AlertDialog contextMenu(Activity a, int row) {
        list(a).getChildAt(row).performLongClick();
        idle();
        // The long press is expected to show an AlertDialog, read back as the latest dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static List<Integer> groups(AlertDialog menu) {
        List<Integer> groups = new ArrayList<>();
        // Group ids in adapter order, so an index into this list is also a list position in the
        // menu.
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
            groups.add(((MenuItem) menu.getListView().getAdapter().getItem(i)).getGroupId());
        return groups;
    }

    /** Picks the entry of the group in the menu; false, the menu closed, when it has none. */
    static boolean choose(AlertDialog menu, int group) {
        // The first entry with that group is picked; performItemClick is given no view, with
        // position and id both i.
        int i = groups(menu).indexOf(group);
        if (i < 0)
            menu.dismiss();
        else
            menu.getListView().performItemClick(null, i, i);
        return i >= 0;
    }

    /** Picks the entry of the group in the context menu of the row. */
    static boolean pick(Activity a, int row, int group) {
        return choose(contextMenu(a, row), group);
    }
}
