/*
 * Drives AudioService straight through onStartCommand under Robolectric and checks what it reports
 * and broadcasts. setUp fakes the media player so that every data source lasts one second and is
 * ready at once, records each data source it opens in sources, makes the BAD URI fail to open, and
 * records each local broadcast in events as "ACTION:value". Each test installs a playlist, sends
 * action intents with send, then moves the main looper clock with idle so that playback time
 * passes and posted callbacks run. The last test instead opens a real screen through Host.
 */
package fr.norvivan.paradisislam1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * WEB is the second track of the playlist helper and BAD the fourth, the one the fake player
     * cannot open.
     */
    private static final String WEB = "http://localhost/a.mp3";
    private static final String BAD = "http://localhost/bad.mp3";
    /**
     * The same extra key is written by send and read back by the receiver for TRACK_CHANGED
     * broadcasts.
     */
    private static final String TRACK_INDEX = "fr.norvivan.paradisislam1.extra.TRACK_INDEX";

    private Application context;
    private AudioService service;
    /**
     * Broadcasts in arrival order, each as the action without its common prefix, a colon, then the
     * first extra found.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Every DataSource the fake player was asked about; the last entry is the track opened most
     * recently, which tells a stream from a local file.
     */
    private final List<DataSource> sources = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // every track lasts 1 s and is prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            // Duration 1000 ms and no preparation delay, so idle(1000) plays a freshly started
            // track to its end.
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        // setDataSource on this exact source throws, which is how the unplayable-track test gets
        // its error broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, Uri.parse(BAD)), new IOException("no such file"));
        IntentFilter filter = new IntentFilter();
        // The receiver hears five service broadcasts; the default category is added so that
        // broadcasts carrying it still match the filter.
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction("fr.norvivan.paradisislam1.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction().substring("fr.norvivan.paradisislam1.broadcast.".length());
                // The first extra present wins, in the order STATE, SEEK_POSITION,
                // NOW_PLAYING_TEXT, ERROR_MESSAGE, then the track index with -1 when it is absent.
                // So a state broadcast of Playing is stored as "STATE_CHANGED:Playing" and a
                // change to track 0 as "TRACK_CHANGED:0".
                String value = intent.hasExtra("fr.norvivan.paradisislam1.extra.STATE") ? intent.getStringExtra("fr.norvivan.paradisislam1.extra.STATE")
                        : intent.hasExtra("fr.norvivan.paradisislam1.extra.SEEK_POSITION") ? "" + intent.getIntExtra("fr.norvivan.paradisislam1.extra.SEEK_POSITION", -1)
                        : intent.hasExtra("fr.norvivan.paradisislam1.extra.NOW_PLAYING_TEXT") ? intent.getStringExtra("fr.norvivan.paradisislam1.extra.NOW_PLAYING_TEXT")
                        : intent.hasExtra("fr.norvivan.paradisislam1.extra.ERROR_MESSAGE") ? intent.getStringExtra("fr.norvivan.paradisislam1.extra.ERROR_MESSAGE")
                        : "" + intent.getIntExtra(TRACK_INDEX, -1);
                events.add(action + ":" + value);
            }
        }, filter);
        // the screens reach the service through its binder
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        // The test keeps the instance held by the binder's serviceReference rather than the built
        // one, so it uses the object a screen reaches when it binds.
        service = (AudioService) ((ServiceBinder) created.onBind(new Intent(context, AudioService.class))).serviceReference.get();
    }

    @After
    public void tearDown() {
        // Puts null back under the cache name one test fills, so that the offline cache set there
        // is not seen by the next test.
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    /** An asset and two web files in the Audio30779 asset folder, then (count 4) one that cannot be opened. */
    private static Playlist playlist(String id, int count) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio30779/" + id, "Test");
        // Arrays.copyOf cuts all four arrays to count, so count 3 leaves out the BAD track and
        // count 4 keeps it; the id goes into the path, which is what makes "saved" and "other"
        // different playlists.
        expander.files = Arrays.copyOf(new String[] {"silence.wav", WEB, "http://localhost/c.mp3", BAD}, count);
        expander.titles = Arrays.copyOf(new String[] {"Silence", "A", "C", "Bad"}, count);
        expander.trackTypes = Arrays.copyOf(new String[] {"asset", "file", "file", "file"}, count);
        return expander.build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index sends no TRACK_INDEX extra, as the pause, stop, next and previous
        // actions need.
        if (trackIndex >= 0)
            intent.putExtra(TRACK_INDEX, trackIndex);
        // Called directly with start id 1; idle(0) afterwards runs what the command posted without
        // moving the clock.
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    private void idle(long millis) {
        // Moves the fake clock forward by millis and runs everything that falls due, so fake
        // playback advances by the same amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (String event : events)
            if (event.startsWith("STATE_CHANGED:"))
                states.add(event.substring(14));
        return states;
    }

    @Test
    public void playPauseResumeStopBroadcastTheStatesInOrder() {
        service.setPlaylist(playlist("p1", 3));
        // Track 0 is the bundled asset "Silence", so it plays without streaming.
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals("Silence", service.getNowPlayingText());
        assertTrue(events.contains("NOW_PLAYING_TEXT_CHANGED:Silence"));
        assertTrue(events.contains("TRACK_CHANGED:0"));
        assertFalse(service.isStreaming());

        idle(400);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        int pausedAt = service.getPosition();
        // Four hundred milliseconds of fake time passed before the pause, so the paused position
        // is at least 400.
        assertTrue(pausedAt >= 400);
        idle(300);
        assertEquals(pausedAt, service.getPosition());

        // PLAY of the paused track resumes it where it was
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        // Resuming keeps the paused position: no time has passed since PLAY, so it still equals
        // pausedAt.
        assertEquals(pausedAt, service.getPosition());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.isTrackLoaded());
        // After STOP the track is unloaded and the position reads -1; the state list shows that
        // the service goes through Preparing before Playing only at first load.
        assertEquals(-1, service.getPosition());
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        assertEquals(AudioService.State.Stopped, service.getPlaylist().playerState);
    }

    @Test
    public void seekMovesTheTrackAndBroadcastsThePosition() {
        service.setPlaylist(playlist("p1", 3));
        // Track 1 is the WEB file; after seekTo, idle(0) delivers the POSITION_CHANGED broadcast.
        send(service.getPlayAction(), 1);
        service.seekTo(600);
        idle(0);
        assertTrue(events.contains("POSITION_CHANGED:600"));
        // At least 600 rather than exactly, because playback may move the position on after the
        // seek.
        assertTrue(service.getPosition() >= 600);
        // The 1000 comes from the media info provider set in setUp.
        assertEquals(1000, service.getDuration());
    }

    @Test
    public void aWebTrackStreamsUnlessItsFileIsInTheOfflineCache() throws IOException {
        service.setPlaylist(playlist("p1", 3));
        send(service.getPlayAction(), 1);
        assertTrue(service.isStreaming());
        // With no cache entry the last opened source is the WEB URI itself, that is, a stream.
        assertEquals(DataSource.toDataSource(context, Uri.parse(WEB)), sources.get(sources.size() - 1));

        File file = new File(context.getFilesDir(), "a.mp3");
        // An empty local file is enough: the cache only has to map WEB to an existing path marked
        // as downloaded.
        new FileOutputStream(file).close();
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(WEB, file.getAbsolutePath());
        cache.setDownloaded(WEB, true);
        AudioCacheService.putCache("audio_cache.dat", cache);
        // Next and then previous load track 1 again, so that the cache is consulted anew and the
        // last source becomes the local file path.
        send(service.getNextAction(), -1);
        send(service.getPreviousAction(), -1);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), sources.get(sources.size() - 1));
    }

    @Test
    public void nextPreviousAndTrackEndFollowTheRepeatMode() {
        Playlist playlist = playlist("p1", 3);
        service.setPlaylist(playlist);

        // OFF: the last track that ends stops the player; next at the end does nothing
        send(service.getPlayAction(), 2);
        send(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        // Each track lasts 1000 ms, so one second finishes track 1, moves on to 2 and keeps
        // playing; a second more ends the last track and stops the player.
        idle(1000);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        idle(1000);
        assertTrue(service.isStopped());

        // ONE_TRACK: a track that ends plays again, next still moves on
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        // With ONE_TRACK the ended track 1 is loaded again, so the index stays 1 while playing.
        idle(1000);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS: past the last track comes the first, before the first the last
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Track 2, playing since the last next, ends after 1000 ms and wraps to index 0; previous
        // from 0 then wraps to 2.
        idle(1000);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getPreviousAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void nextFollowsTheShuffleOrder() {
        Playlist sequential = playlist("p1", 3);
        Playlist playlist = playlist("p1", 3);
        playlist.playMode = Playlist.PlayMode.SHUFFLE;
        // The current index is set before shuffling so that track 0 is the one the shuffled order
        // starts from.
        playlist.setCurrentIndex(0);
        // Shuffles until the order differs from the sequential one, so the test cannot pass by
        // playing in order.
        do playlist.shuffle(); while (playlist.hasSameOrder(sequential));
        service.setPlaylist(playlist);
        assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlayMode());

        send(service.getPlayAction(), 0);
        List<Integer> visited = new ArrayList<>(List.of(0));
        for (int i = 1; i < playlist.size(); i++) {
            send(service.getNextAction(), -1);
            visited.add(playlist.getCurrentIndex());
        }
        // As many distinct indexes as tracks means no track was played twice.
        assertEquals(playlist.size(), new HashSet<>(visited).size());
        // With track 0 first, 0, 2, 1 is the one order of three tracks that differs from 0, 1, 2,
        // so the expected list can be fixed.
        assertEquals(List.of(0, 2, 1), visited);
    }

    @Test
    public void aTrackThatCannotBePlayedStopsWithAnErrorBroadcast() {
        service.setPlaylist(playlist("p1", 4));
        // Index 3 is BAD: preparation fails, so the states are only Preparing then Stopped.
        send(service.getPlayAction(), 3);
        assertTrue(service.isStopped());
        assertEquals(List.of("Preparing", "Stopped"), states());
        // The last event is the error broadcast, whose message is the string resource formatted
        // with the track title.
        assertEquals("ERROR:" + context.getString(R.string.player_unable_to_play, "Bad"), events.get(events.size() - 1));
    }

    @Test
    public void playIntentForAPlaylistTheServiceLacksLoadsItThroughItsManager() throws IOException {
        Playlist saved = playlist("saved", 3);
        // Writes the playlist to saved.json, the file the load intent below names.
        new Playlist.PlaylistStore(saved).save(context, "saved.json");
        // the second time the manager expands that playlist again before its load is heard: the expanded one plays
        for (boolean expand : new boolean[] {false, true}) {
            // Each round starts stopped, with a different playlist installed, so the service lacks
            // the one the play intent asks for.
            send(service.getStopAction(), -1);
            service.setPlaylist(playlist("other", 3));
            Intent load = Audio30779_PlaylistManager.buildLoadIntent(context, "saved.json");
            Intent play = new Intent("fr.norvivan.paradisislam1.audio.action.PLAY", null, context, AudioService.class);
            play.putExtra(TRACK_INDEX, 1);
            play.putExtra("fr.norvivan.paradisislam1.extra.PLAYLIST_ID", saved.id);
            play.putExtra("fr.norvivan.paradisislam1.extra.PLAYLIST_MANAGER_PREFIX", Audio30779_PlaylistManager.getActionPrefix());
            // The load intent travels inside a PendingIntent, with a new request code from
            // RequestCodeGenerator each round.
            play.putExtra("fr.norvivan.paradisislam1.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(context, RequestCodeGenerator.next(), load, 0));
            service.onStartCommand(play, 0, 1);
            // Right after the intent the service is still stopped: it waits for the playlist load
            // before playing.
            assertTrue(service.isStopped());

            // the manager runs the load intent that the service sent
            Intent started = shadowOf(context).getNextStartedService();
            assertEquals(load.getAction(), started.getAction());
            Audio30779_PlaylistManager manager = Robolectric.buildService(Audio30779_PlaylistManager.class, started).create().get();
            // The manager handles the load on the test thread; the broadcasts it posts reach the
            // service only at the idle below.
            manager.onHandleIntent(started);
            String extra = "fr.norvivan.paradisislam1.PlaylistManager.extra.";
            // Expanding before that idle replaces the loaded playlist, so the service ends up with
            // the expanded one.
            if (expand)
                manager.onHandleIntent(new Intent(Audio30779_PlaylistManager.getActionPrefix() + "action.EXPAND")
                        .putExtra(extra + "FILES_RES_ID", R.array.Audio30779_track_files)
                        .putExtra(extra + "TITLES_RES_ID", R.array.Audio30779_track_titles)
                        .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio30779_track_descriptions)
                        .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio30779_track_types));
            idle(0);

            assertTrue(saved.isSamePlaylist(service.getPlaylist()));
            // Track 1 of the saved playlist is WEB; after expanding, index 1 holds the URI given
            // by the Audio30779 arrays.
            assertEquals(expand ? "http://localhost:8080/audio/track2.mp3" : WEB, service.getCurrentItem().uri);
            assertTrue(service.isPlaying());
        }
    }

    @Test
    public void aDownloadedTrackStartsAgainWhereItWasLeftUntilItsPositionIsReset() throws IOException {
        Host host = new Host();
        // Screen 1 is Audio30779, opened with no track to play automatically.
        ActivityController<? extends AppCompatActivity> screen = Host.start(1, -1);
        AppCompatActivity a = screen.get();
        host.deliver(null);
        String uri = "http://localhost:8080/audio/track2.mp3";
        File file = new File(context.getFilesDir(), "track2.mp3");
        new FileOutputStream(file).close();
        // The track is given a local path in the shared cache and marked as downloaded in the
        // cache service, so that it plays from the file.
        AudioCacheService.getCache("audio_cache.dat").setPath(uri, file.getPath());
        host.cache.setFlag(uri, true);
        host.cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
        TextView time = a.findViewById(R.id.time_current);
        SeekBar bar = a.findViewById(R.id.seekbar);

        // played to 0:30, left for another track, then played again
        Host.list(a).getChildAt(1).performClick();
        host.deliver(null);
        // Acts as a user dragging the seek bar to 30000 ms; tracks from Host last 61 s, so the
        // position fits.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        Host.list(a).getChildAt(0).performClick();
        host.deliver(null);
        Host.list(a).getChildAt(1).performClick();
        host.deliver(null);
        assertEquals(uri, host.player.getCurrentItem().uri);
        // The time label shows the remembered 0:30 when row 1 plays again after row 0.
        assertEquals("0:30", time.getText().toString());

        // reset while another track plays
        Host.list(a).getChildAt(0).performClick();
        host.deliver(null);
        // Picks the entry of group 18 in row 1's context menu while row 0 is the track playing.
        assertTrue(Host.pick(a, 1, 18));
        Host.list(a).getChildAt(1).performClick();
        host.deliver(null);
        assertEquals("0:00", time.getText().toString());
        // Ends the screen's life cycle so it does not stay bound to the host's services.
        screen.pause().stop().destroy();
    }
}
