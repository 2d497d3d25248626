package fr.norvivan.paradisislam1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Both audio screens, opened from the start screen, each job run the same way on both. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<? extends AppCompatActivity> controller;

    @After
    public void tearDown() {
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    /** A fresh player and cache service, handed to the screens when they bind. Every track lasts 1:01. */
    private void services() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("fr.norvivan.paradisislam1.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("fr.norvivan.paradisislam1.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Hands the player and the playlist managers the intents started so far, up to one whose action ends with last. */
    private boolean deliver(String last) {
        idle(0);
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName()))
                player.onStartCommand(intent, 0, 1);
            else if (name.equals(Audio30779_PlaylistManager.class.getName()))
                Robolectric.buildService(Audio30779_PlaylistManager.class).create().get().onHandleIntent(intent);
            else if (name.equals(Audio30776_PlaylistManager.class.getName()))
                Robolectric.buildService(Audio30776_PlaylistManager.class).create().get().onHandleIntent(intent);
            idle(0);
            if (last != null && String.valueOf(intent.getAction()).endsWith(last))
                return true;
        }
        return false;
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens screen 0 (Audio30776) or 1 (Audio30779) from the start screen, as a user does. */
    private AppCompatActivity start(int screen, int autoPlayTrack) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView choices = main.getListView();
        choices.performItemClick(choices.getChildAt(screen), screen, screen);
        Intent intent = shadowOf(main).getNextStartedActivity();
        if (autoPlayTrack >= 0)
            intent.putExtra("AutoPlayTrack", autoPlayTrack);
        Class<? extends AppCompatActivity> type = screen == 0 ? Audio30776.class : Audio30779.class;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    private AppCompatActivity open(int screen, int autoPlayTrack) {
        AppCompatActivity activity = start(screen, autoPlayTrack);
        deliver(null);
        return activity;
    }

    private AppCompatActivity open(int screen) {
        return open(screen, -1);
    }

    private static Menu menu(AppCompatActivity a) {
        return ((Toolbar) a.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private void select(AppCompatActivity a, int itemId) {
        menu(a).performIdentifierAction(itemId, 0);
        deliver(null);
    }

    private void click(AppCompatActivity a, int viewId) {
        a.findViewById(viewId).performClick();
        deliver(null);
    }

    private static View row(AppCompatActivity a, int position) {
        RecyclerView list = a.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static boolean shown(AppCompatActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Long-presses the row and returns its context menu. */
    private AlertDialog contextMenu(AppCompatActivity a, int position) {
        row(a, position).performLongClick();
        idle(0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<Integer> groups(AlertDialog menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
            groups.add(((MenuItem) menu.getListView().getAdapter().getItem(i)).getGroupId());
        return groups;
    }

    private void choose(AlertDialog menu, int group) {
        ListView items = menu.getListView();
        items.performItemClick(null, groups(menu).indexOf(group), 0);
        deliver(null);
    }

    private static String track(int screen) {
        return "http://localhost:8080/audio/track" + (screen == 0 ? 1 : 2) + ".mp3";
    }

    @Test
    public void opensWithItsTitleAndTrackListWithoutAdAndGoesUpToTheStartScreen() {
        for (int s = 0; s < 2; s++) {
            services();
            AppCompatActivity a = open(s);
            assertEquals(s == 0 ? "Audio 1" : "Audio 2", a.getSupportActionBar().getTitle());
            assertEquals(3, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
            assertEquals("Silence", text(row(a, 0), R.id.row_title));
            assertEquals("Live radio", text(row(a, 2), R.id.row_title));
            assertEquals(a.getString(R.string.no_track), text(a.getWindow().getDecorView(), R.id.track_title));
            ViewGroup ad = a.findViewById(R.id.contentAdLayout);
            assertEquals(View.GONE, ad.getVisibility());
            assertEquals(0, ad.getChildCount());

            assertTrue(a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
            assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsDriveThePlayer() {
        for (int s = 0; s < 2; s++) {
            services();
            AppCompatActivity a = open(s);
            View screen = a.getWindow().getDecorView();
            row(a, 0).performClick();
            deliver(null);
            assertTrue(player.isPlaying());
            assertEquals(0, player.getPlaylist().getCurrentIndex());
            assertEquals("Silence", text(screen, R.id.track_title));
            assertEquals("1:01", text(screen, R.id.time_total));
            assertTrue(shown(a, R.id.pause));
            assertFalse(shown(a, R.id.play));
            assertEquals(a.getString(R.string.track_state_playing), text(row(a, 0), R.id.row_state));

            SeekBar bar = a.findViewById(R.id.seekbar);
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
            idle(0);
            assertTrue(player.getPosition() >= 30000);
            assertEquals("0:30", text(screen, R.id.time_current));

            // paused, the current time blinks
            click(a, R.id.pause);
            assertTrue(player.isPaused());
            assertTrue(shown(a, R.id.play));
            assertFalse(shown(a, R.id.pause));
            idle(500);
            boolean blink = shown(a, R.id.time_current);
            idle(500);
            assertNotEquals(blink, shown(a, R.id.time_current));

            click(a, R.id.play);
            assertTrue(player.isPlaying());
            assertTrue(shown(a, R.id.time_current));
            click(a, R.id.next);
            assertEquals(1, player.getPlaylist().getCurrentIndex());
            click(a, R.id.prev);
            assertEquals(0, player.getPlaylist().getCurrentIndex());

            select(a, R.id.stop);
            assertTrue(player.isStopped());
            assertTrue(shown(a, R.id.play));
            assertEquals("0:00", text(screen, R.id.time_current));
        }
    }

    @Test
    public void shuffleAndRepeatToggleWithAToastAndPersistAcrossARestart() {
        for (int s = 0; s < 2; s++) {
            services();
            app.getSharedPreferences("fr.norvivan.paradisislam1.AudioActivity", 0).edit().clear().commit();
            AppCompatActivity a = open(s);
            click(a, R.id.indicator_shuffle);
            assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            click(a, R.id.indicator_repeat);
            assertEquals(a.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            click(a, R.id.indicator_repeat);
            assertEquals(a.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
            click(a, R.id.indicator_repeat);
            assertEquals(a.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
            select(a, R.id.repeat_mode_single);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());

            controller.pause().stop().destroy();
            a = open(s);
            assertTrue(menu(a).findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(menu(a).findItem(R.id.repeat_mode_single).isChecked());
            row(a, 0).performClick();
            deliver(null);
            assertEquals(Playlist.PlayMode.SHUFFLE, player.getPlayMode());
            click(a, R.id.indicator_shuffle);
            assertEquals(a.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
            select(a, R.id.shuffle_mode_on);
            assertEquals(Playlist.PlayMode.SHUFFLE, player.getPlayMode());
        }
    }

    @Test
    public void shareSendsTheListeningToTextFromTheOptionsAndTheContextMenu() {
        for (int s = 0; s < 2; s++) {
            services();
            AppCompatActivity a = open(s);
            select(a, R.id.share);
            assertEquals("Listening to Paradis Islam", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

            row(a, 1).performClick();
            deliver(null);
            select(a, R.id.share);
            Intent send = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("Listening to Track " + (s + 1) + " " + track(s), send.getStringExtra(Intent.EXTRA_TEXT));

            choose(contextMenu(a, 0), 4);
            assertEquals("Listening to Silence", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void theContextMenuOffersTheCacheAndPlaybackEntriesThatApplyToTheRow() throws Exception {
        for (int s = 0; s < 2; s++) {
            services();
            AppCompatActivity a = open(s);
            // track info, ringtone, notification, alarm, share, then download and play, download, play
            assertEquals(List.of(6, 1, 2, 3, 4, 11, 12, 14), groups(contextMenu(a, 1)));
            assertEquals(List.of(6, 1, 2, 3, 4, 14), groups(contextMenu(a, 0)));

            choose(contextMenu(a, 1), 14);
            assertTrue(player.isPlaying());
            assertEquals(List.of(6, 1, 2, 3, 4, 11, 12, 16, 17, 18), groups(contextMenu(a, 1)));
            choose(contextMenu(a, 1), 16);
            assertTrue(player.isPaused());
            assertEquals(List.of(6, 1, 2, 3, 4, 11, 12, 15, 17, 18), groups(contextMenu(a, 1)));
            choose(contextMenu(a, 1), 17);
            assertTrue(player.isStopped());

            // a queued track can be cancelled, a downloaded one deleted
            cache.setStatus(track(s), CacheItem.CacheStatus.QUEUED);
            assertEquals(List.of(6, 1, 2, 3, 4, 13, 14, 18), groups(contextMenu(a, 1)));
            File file = new File(app.getFilesDir(), "track.mp3");
            assertTrue(file.createNewFile());
            AudioCacheService.getCache("audio_cache.dat").setPath(track(s), file.getPath());
            cache.setFlag(track(s), true);
            cache.setStatus(track(s), CacheItem.CacheStatus.DOWNLOADED);
            AlertDialog menu = contextMenu(a, 1);
            assertEquals(List.of(6, 1, 2, 3, 4, 14, 18, 19), groups(menu));
            choose(menu, 19);
            assertFalse(file.exists());
            assertFalse(cache.isCached(track(s)));
        }
    }

    @Test
    public void refreshReexpandsTheExpandablePlaylistWithTheSpinnerShownUntilItIsExpanded() {
        services();
        assertNull(menu(open(0)).findItem(R.id.refresh));

        // Audio30779 has a podcast entry: opening it loads (none saved yet) and expands
        AppCompatActivity a = start(1, -1);
        MenuItem refresh = menu(a).findItem(R.id.refresh);
        assertTrue(deliver("action.LOAD"));
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(deliver("action.EXPAND"));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());

        menu(a).performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(deliver("action.EXPAND"));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void anAutoPlayTrackInTheStartingIntentPlaysThatTrack() {
        for (int s = 0; s < 2; s++) {
            services();
            AppCompatActivity a = open(s, 1);
            assertTrue(player.isPlaying());
            assertEquals(1, player.getPlaylist().getCurrentIndex());
            assertEquals("Track " + (s + 1), text(a.getWindow().getDecorView(), R.id.track_title));
        }
    }
}
