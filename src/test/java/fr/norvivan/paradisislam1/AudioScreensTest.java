/*
 * Runs each user job on both audio screens, indices 0 and 1, opened through Host, which supplies
 * the player and the cache service the tests inspect. Every test loops over the two screens and
 * calls services() for a fresh Host before opening one. After each tap or menu choice,
 * host.deliver(null) is called before the assertions read the screen or the player. leave() closes
 * the open screen before the next one opens, and tearDown drops the shared cache map, so no pass
 * sees another pass's receivers or entries.
 */
package fr.norvivan.paradisislam1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Both audio screens, opened from the start screen, each job run the same way on both. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<? extends AppCompatActivity> controller;

    @After
    public void tearDown() {
        leave();
        // Drops the cache map registered during the test, so the next test starts with none.
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    /** Closes the open screen, so that it no longer hears the broadcasts of the next one's services. */
    private void leave() {
        // Goes through pause, stop and destroy, the order the system uses when a screen closes.
        if (controller != null)
            controller.pause().stop().destroy();
        controller = null;
    }

    private void services() {
        leave();
        // AsyncTasks run inline on the calling thread, so their results are in place when the call
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A fresh Host on each pass, so nothing from the other screen's pass carries over.
        host = new Host();
        player = host.player;
        cache = host.cache;
    }

    private void idle(long millis) {
        // Advances the main looper clock and runs whatever falls due, which is how the blink timer
        // is stepped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private AppCompatActivity start(int screen, int autoPlayTrack) {
        // Unlike open, start does not call host.deliver, so a test chooses what reaches the new
        // screen and when.
        controller = Host.start(screen, autoPlayTrack);
        return controller.get();
    }

    private AppCompatActivity open(int screen, int autoPlayTrack) {
        AppCompatActivity activity = start(screen, autoPlayTrack);
        host.deliver(null);
        return activity;
    }

    private AppCompatActivity open(int screen) {
        // -1 is passed where no track should start on its own.
        return open(screen, -1);
    }

    private static Menu menu(AppCompatActivity a) {
        return ((Toolbar) a.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private void select(AppCompatActivity a, int itemId) {
        menu(a).performIdentifierAction(itemId, 0);
        host.deliver(null);
    }

    private void click(AppCompatActivity a, int viewId) {
        a.findViewById(viewId).performClick();
        host.deliver(null);
    }

    private static View row(AppCompatActivity a, int position) {
        return Host.list(a).getLayoutManager().findViewByPosition(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static boolean shown(AppCompatActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void choose(AlertDialog menu, int group) {
        Host.choose(menu, group);
        host.deliver(null);
    }

    private static String track(int screen) {
        // Screen 0 maps to track1.mp3 and screen 1 to track2.mp3; it is the uri of row 1 on that
        // screen.
        return "http://localhost:8080/audio/track" + (screen == 0 ? 1 : 2) + ".mp3";
    }

    @Test
    public void opensWithItsTitleAndTrackListWithoutAdAndGoesUpToTheStartScreen() {
        for (int s = 0; s < 2; s++) {
            services();
            AppCompatActivity a = open(s);
            assertEquals(s == 0 ? "Audio 1" : "Audio 2", a.getSupportActionBar().getTitle());
            // Three rows: the asset, the web track and the live radio.
            assertEquals(3, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
            assertEquals("Silence", text(row(a, 0), R.id.row_title));
            assertEquals("Live radio", text(row(a, 2), R.id.row_title));
            assertEquals(a.getString(R.string.no_track), text(a.getWindow().getDecorView(), R.id.track_title));
            ViewGroup ad = a.findViewById(R.id.contentAdLayout);
            assertEquals(View.GONE, ad.getVisibility());
            assertEquals(0, ad.getChildCount());
            // the cache service is started as well as bound (Robolectric lists both), so it outlives the screen
            assertEquals(2, host.others.stream().filter(i -> i.getComponent().getClassName().equals(AudioCacheService.class.getName())
                    && "fr.norvivan.paradisislam1.AudioCache.action.START".equals(i.getAction())).count());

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
            host.deliver(null);
            assertTrue(player.isPlaying());
            assertEquals(0, player.getPlaylist().getCurrentIndex());
            assertEquals("Silence", text(screen, R.id.track_title));
            // "1:01" is the m:ss form of the Silence track's length.
            assertEquals("1:01", text(screen, R.id.time_total));
            assertTrue(shown(a, R.id.pause));
            assertFalse(shown(a, R.id.play));
            assertEquals(a.getString(R.string.track_state_playing), text(row(a, 0), R.id.row_state));

            SeekBar bar = a.findViewById(R.id.seekbar);
            // fromUser is true, as a drag would report, seeking to 30000 ms; idle(0) runs the
            // posted seek.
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
            // Two readings taken 500 ms apart must differ.
            boolean blink = shown(a, R.id.time_current);
            idle(500);
            assertNotEquals(blink, shown(a, R.id.time_current));

            click(a, R.id.play);
            assertTrue(player.isPlaying());
            // Playing again leaves the time visible.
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
            // Cleared so that each pass starts with shuffle and repeat off.
            app.getSharedPreferences("fr.norvivan.paradisislam1.AudioActivity", 0).edit().clear().commit();
            AppCompatActivity a = open(s);
            click(a, R.id.indicator_shuffle);
            assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            // Repeat cycles through off, one song, all songs and off again, with a toast at each
            // step.
            click(a, R.id.indicator_repeat);
            assertEquals(a.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            click(a, R.id.indicator_repeat);
            assertEquals(a.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
            click(a, R.id.indicator_repeat);
            assertEquals(a.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
            // The menu sets the mode directly, without cycling.
            select(a, R.id.repeat_mode_single);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());

            leave();
            // Reopened after leave(): the menu checks come from the saved preferences.
            a = open(s);
            assertTrue(menu(a).findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(menu(a).findItem(R.id.repeat_mode_single).isChecked());
            row(a, 0).performClick();
            host.deliver(null);
            // Shuffle reaches the player once a track is started.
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
            // With nothing played yet, the text carries no track.
            assertEquals("Listening to Paradis Islam", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

            row(a, 1).performClick();
            host.deliver(null);
            select(a, R.id.share);
            Intent send = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            // After row 1 plays, the text adds its title and its uri.
            assertEquals("Listening to Track " + (s + 1) + " " + track(s), send.getStringExtra(Intent.EXTRA_TEXT));

            // Group 4 of row 0's context menu shares that row, with its title only.
            choose(Host.contextMenu(a, 0), 4);
            assertEquals("Listening to Silence", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void theContextMenuOffersTheCacheAndPlaybackEntriesThatApplyToTheRow() throws Exception {
        for (int s = 0; s < 2; s++) {
            services();
            AppCompatActivity a = open(s);
            // track info, ringtone, notification, alarm, share, then download and play, download, play
            assertEquals(List.of(6, 1, 2, 3, 4, 11, 12, 14), Host.groups(Host.contextMenu(a, 1)));
            assertEquals(List.of(6, 1, 2, 3, 4, 14), Host.groups(Host.contextMenu(a, 0)));

            choose(Host.contextMenu(a, 1), 14);
            assertTrue(player.isPlaying());
            // While playing, row 1 offers 16, 17 and 18 in place of 14; choosing 16 pauses and
            // choosing 17 stops.
            assertEquals(List.of(6, 1, 2, 3, 4, 11, 12, 16, 17, 18), Host.groups(Host.contextMenu(a, 1)));
            choose(Host.contextMenu(a, 1), 16);
            assertTrue(player.isPaused());
            // While paused, 15 takes the place of 16.
            assertEquals(List.of(6, 1, 2, 3, 4, 11, 12, 15, 17, 18), Host.groups(Host.contextMenu(a, 1)));
            choose(Host.contextMenu(a, 1), 17);
            assertTrue(player.isStopped());

            // a queued track can be cancelled, a downloaded one deleted
            cache.setStatus(track(s), CacheItem.CacheStatus.QUEUED);
            // While queued, 13 replaces 11 and 12.
            assertEquals(List.of(6, 1, 2, 3, 4, 13, 14, 18), Host.groups(Host.contextMenu(a, 1)));
            File file = new File(app.getFilesDir(), "track.mp3");
            assertTrue(file.createNewFile());
            // The path is set in the registered map, then the flag and the status, so the row
            // counts as downloaded with a real file behind it.
            AudioCacheService.getCache("audio_cache.dat").setPath(track(s), file.getPath());
            cache.setFlag(track(s), true);
            cache.setStatus(track(s), CacheItem.CacheStatus.DOWNLOADED);
            AlertDialog menu = Host.contextMenu(a, 1);
            assertEquals(List.of(6, 1, 2, 3, 4, 14, 18, 19), Host.groups(menu));
            // Group 19 deletes both the file and the cache entry.
            choose(menu, 19);
            assertFalse(file.exists());
            assertFalse(cache.isCached(track(s)));
        }
    }

    @Test
    public void aScreenOpenedWhileItsManagerIsBusyShowsThePlaylistThatTheManagerHolds() {
        for (int s = 0; s < 2; s++) {
            services();
            open(s);
            leave();
            // A saved LOADING status stands for a busy manager; the new screen, started without
            // delivery, still lists the playlist from the earlier open.
            app.getSharedPreferences("fr.norvivan.paradisislam1.Audio3077" + (s == 0 ? 6 : 9) + ".PlaylistManager", 0)
                    .edit().putString("STATUS", "LOADING").commit();
            assertEquals("Live radio", text(row(start(s, -1), 2), R.id.row_title));
        }
    }

    @Test
    public void refreshReexpandsThePlaylistWithTheSpinnerShownUntilItIsExpanded() {
        for (int s = 0; s < 2; s++) {
            services();
            // each screen has a podcast entry: opening it loads (none saved yet) and expands
            AppCompatActivity a = start(s, -1);
            MenuItem refresh = menu(a).findItem(R.id.refresh);
            // The test expects a LOAD and then an EXPAND to be delivered, with the refresh spinner
            // shown between the two.
            assertTrue(host.deliver("action.LOAD"));
            assertTrue(refresh.isActionViewExpanded());
            assertTrue(host.deliver("action.EXPAND"));
            assertFalse(refresh.isActionViewExpanded());
            assertEquals(3, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());

            // A manual refresh shows the spinner again until the next EXPAND.
            menu(a).performIdentifierAction(R.id.refresh, 0);
            assertTrue(refresh.isActionViewExpanded());
            assertTrue(host.deliver("action.EXPAND"));
            assertFalse(refresh.isActionViewExpanded());
        }
    }

    @Test
    public void downloadAndPlayOnOneScreenPlaysItWhileThePlayerHoldsTheOtherScreensPlaylist() throws Exception {
        // the local web server of the track data
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        server.createContext("/audio/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 1024);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1024]);
            }
        });
        server.start();
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            services();
            // Screen 1 opens with track 0 playing, so the player starts on that screen's playlist.
            open(1, 0);
            for (int s = 0; s < 2; s++) {
                leave();
                AppCompatActivity a = open(s);
                // Group 11 queues a download that plays when it is done.
                choose(Host.contextMenu(a, 1), 11);
                // Iterates over a copy, so starts recorded while a job runs do not disturb the
                // loop.
                for (Intent intent : new ArrayList<>(host.others))
                    if (intent.getComponent().getClassName().equals(FileDownloader.class.getName()))
                        Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
                host.others.clear();
                host.deliver(null);
                assertTrue(cache.isCached(track(s)));
                assertTrue(player.isPlaying());
                // The player has switched to this screen's playlist and is playing row 1.
                assertEquals(1, player.getPlaylist().getCurrentIndex());
                assertEquals("Track " + (s + 1), text(a.getWindow().getDecorView(), R.id.track_title));
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void anAutoPlayTrackInTheStartingIntentPlaysThatTrack() {
        for (int s = 0; s < 2; s++) {
            services();
            // 1 is the autoplay track, so row 1 starts without a tap.
            AppCompatActivity a = open(s, 1);
            assertTrue(player.isPlaying());
            assertEquals(1, player.getPlaylist().getCurrentIndex());
            assertEquals("Track " + (s + 1), text(a.getWindow().getDecorView(), R.id.track_title));
        }
    }
}
