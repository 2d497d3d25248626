/*
 * Checks Playlist and PlaylistExpander on their own, then the Audio30779 and Audio30776 playlist
 * managers run on the test thread through onHandleIntent. listen registers for every manager
 * broadcast and clears the static current playlist, so each test starts without one. handle runs
 * one intent, idles the main looper so the local broadcasts arrive, and reduces them to the last
 * action segment plus any STATUS, such as "PLAYLIST_NOT_LOADED:STALE". Feed tests serve RSS from a
 * local HttpServer started on first use and stopped after each test.
 */
package fr.norvivan.paradisislam1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String PREFIX79 = Audio30779_PlaylistManager.getActionPrefix();
    /**
     * Common prefix of the managers' extras, FILENAME and STATUS among them.
     */
    private static final String EXTRA = "fr.norvivan.paradisislam1.PlaylistManager.extra.";
    /**
     * File every LOAD and SAVE built by action names.
     */
    private static final String FILE = "Audio30779_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Both managers' broadcasts are heard, so a test can check the Audio30776 manager too.
        for (String prefix : new String[]{PREFIX79, Audio30776_PlaylistManager.getActionPrefix()})
            for (String a : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                filter.addAction(prefix + "broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The current playlist is static, so a value left by an earlier test is cleared here.
        Audio30779_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    private Playlist screenPlaylist(String screen) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // substring(5) drops "Audio", so "Audio30779" gives the path
        // "Audio30779/playlist_280104_266178_30779", the one the expand test's template also uses.
        expander.path = screen + "/playlist_280104_266178_" + screen.substring(5);
        if (screen.equals("Audio30776"))
            return expander.fromResources(app, R.array.Audio30776_track_files, R.array.Audio30776_track_titles,
                    R.array.Audio30776_track_descriptions, R.array.Audio30776_track_types).build();
        return expander.fromResources(app, R.array.Audio30779_track_files, R.array.Audio30779_track_titles,
                R.array.Audio30779_track_descriptions, R.array.Audio30779_track_types).build();
    }

    /** Runs one intent through a new manager the way startService does, returns what it broadcast. */
    private String handle(Audio30779_PlaylistManager manager, Intent intent) {
        broadcasts.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder result = new StringBuilder();
        for (Intent b : broadcasts)
            result.append(b.getAction().substring(b.getAction().lastIndexOf('.') + 1))
                  .append(b.hasExtra(EXTRA + "STATUS") ? ":" + b.getStringExtra(EXTRA + "STATUS") : "").append(' ');
        // trim drops the last space; an intent that broadcasts nothing gives an empty string.
        return result.toString().trim();
    }

    private Audio30779_PlaylistManager manager() {
        // create only, so nothing runs until a test calls onHandleIntent itself.
        return Robolectric.buildIntentService(Audio30779_PlaylistManager.class).create().get();
    }

    private Intent action(String name) {
        // Every action built here names the same FILE, so SAVE and LOAD in a test meet the same
        // file.
        return new Intent(PREFIX79 + "action." + name, null, app, Audio30779_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    private HttpServer server() throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port; the server is created once per test and
            // reused by every serve call.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        return server;
    }

    private void serve(String path, String body) throws Exception {
        // Each path answers 200 with the body, its length announced in advance.
        server().createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private String url(String path) {
        // Uses the port actually bound, so server() must have run before, as serve and the
        // slow-feed test do.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void screenBuildsItsPlaylistFromTheArrays() throws Exception {
        // The Audio30776 arrays hold a track type the expander can expand.
        assertTrue(Playlist.hasExpandableTracks(app, R.array.Audio30776_track_types, R.array.Audio30776_track_files));

        Playlist playlist = screenPlaylist("Audio30776");
        assertEquals(4, playlist.size());
        AudioItem asset = playlist.getItem(0);
        assertTrue(asset.isAsset() && !asset.isDownloadable());
        // the bundled track opens under the playlist's audio folder, as the screens open it
        app.getAssets().open(playlist.audioFolder + "/" + asset.uri).close();
        assertTrue(playlist.getItem(1).isDownloadable() && !playlist.getItem(1).trackType.isLiveStream());
        assertTrue(playlist.getItem(2).trackType.isLiveStream());
        // Two builds from the same arrays count as the same playlist, while the other screen's
        // arrays do not.
        assertTrue(playlist.isSamePlaylist(screenPlaylist("Audio30776")));
        assertFalse(playlist.isSamePlaylist(screenPlaylist("Audio30779")));
    }

    @Test
    public void repeatModesDecideWhereNextAndPreviousGo() {
        Playlist playlist = screenPlaylist("Audio30776");
        playlist.setCurrentIndex(3);
        // With the default repeat mode a manual next on the last track fails and leaves the index
        // at 3.
        assertFalse(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps forward from 3 to 0 and back from 0 to 3.
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(3, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 3 when the track ends, but previous and a manual next still move
        // by one.
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.moveToPrevious();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingWithTheCurrentOne() {
        Playlist playlist = screenPlaylist("Audio30779");
        Playlist other = screenPlaylist("Audio30779");
        playlist.playMode = Playlist.PlayMode.SHUFFLE;
        playlist.setCurrentIndex(3);
        HashSet<Integer> seen = new HashSet<>();
        // At most 50 reshuffles, so the test cannot loop forever on an order that keeps matching.
        for (int i = 0; i < 50 && playlist.hasSameOrder(other); i++)
            playlist.shuffle();
        assertFalse(playlist.hasSameOrder(other));
        // Shuffling keeps the current track where it is.
        assertEquals(3, playlist.getCurrentIndex());
        do
            seen.add(playlist.getCurrentIndex());
        while (playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(4, seen.size());
        assertTrue(playlist.moveToPrevious());
        assertTrue(seen.contains(playlist.getCurrentIndex()));
    }

    @Test
    public void expanderReplacesAPodcastByTheEnclosuresOfItsFeed() throws Exception {
        // The feed has two items with an enclosure and one without, which adds no track.
        serve("/feed.xml", "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
                + "<item><title>Episode 1</title><description>First</description>"
                + "<enclosure url=\"http://localhost/e1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>No audio</title></item>"
                + "<item><title>Episode 2</title><enclosure url=\"http://localhost/e2.mp3\"/></item>"
                + "</channel></rss>");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio30779/p", "Name");
        Playlist playlist = expander.expand(
                new String[]{"silence.wav", url("/feed.xml"), url("/missing.xml")},
                new String[]{"Silence", "Feed", "Gone"}, new String[]{"", "", ""},
                new String[]{"asset", "podcast", "podcast"}).build();
        // Three tracks: the asset, then Episode 1 and Episode 2 in place of the feed entry.
        assertEquals(3, playlist.size());
        assertEquals("silence.wav", playlist.getItemUri(0));
        assertEquals("Episode 1", playlist.getItem(1).title);
        // Title and description come from the feed item rather than from the entry's "Feed" and
        // empty description.
        assertEquals("First", playlist.getItem(1).description);
        assertEquals("http://localhost/e2.mp3", playlist.getItemUri(2));
        // After a finished expansion the expander is neither running nor cancelled.
        assertFalse(expander.isRunning() || expander.isCancelled());
    }

    @Test
    public void cancelStopsAnExpansionWaitingForItsFeed() throws Exception {
        CountDownLatch reached = new CountDownLatch(1), release = new CountDownLatch(1);
        // The handler sends a partial feed, signals that it got there, then holds the connection
        // open until released or for 10 s.
        server().createContext("/slow.xml", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<rss><channel><item>".getBytes());
            exchange.getResponseBody().flush();
            reached.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio30779/p", "Name");
        // The expansion runs on its own thread, since it blocks while reading the slow feed.
        Thread worker = new Thread(() -> expander.expand(new String[]{url("/slow.xml"), "silence.wav"},
                new String[]{"Feed", "Silence"}, new String[]{"", ""}, new String[]{"podcast", "asset"}));
        worker.start();
        try {
            assertTrue(reached.await(5, TimeUnit.SECONDS));
            assertTrue(expander.isRunning());
            // Cancel comes from the test thread while the worker is waiting for the rest of the
            // feed.
            expander.cancel();
            worker.join(5000);
            assertFalse(worker.isAlive());
            assertTrue(expander.isCancelled());
            // No track is kept, not even the asset that follows the feed.
            assertEquals(0, expander.build().size());
        } finally {
            // Releasing the handler lets server.stop finish without waiting on the open exchange.
            release.countDown();
        }
    }

    @Test
    public void savedPlaylistLoadsBackFreshThenStale() throws Exception {
        Playlist playlist = screenPlaylist("Audio30779");
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        Audio30779_PlaylistManager.setCurrentPlaylist(playlist);
        // SAVE writes the static current playlist to FILE and records the SAVED status.
        assertEquals("PLAYLIST_SAVED", handle(manager(), action("SAVE")));
        assertEquals(PlaylistStatus.SAVED, Audio30779_PlaylistManager.readStatus(app));

        Audio30779_PlaylistManager.setCurrentPlaylist(null);
        // Loaded within a 60000 ms maximum age, so the status reads FRESH.
        assertEquals("PLAYLIST_LOADED", handle(manager(), action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L)));
        Playlist loaded = Audio30779_PlaylistManager.getCurrentPlaylist();
        assertEquals(PlaylistStatus.FRESH, Audio30779_PlaylistManager.readStatus(app));
        // Same playlist by identity but a distinct object, read back from the file.
        assertTrue(loaded.isSamePlaylist(playlist) && !loaded.isSameAs(playlist));
        assertEquals(4, loaded.size());
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Audio30779", loaded.audioFolder);
        assertTrue(loaded.getItem(2).trackType.isLiveStream());

        // After 20 ms the saved file is older than the 10 ms allowed below, so that load reports
        // STALE.
        Thread.sleep(20);
        assertEquals("PLAYLIST_NOT_LOADED:STALE", handle(manager(), action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        // the screens' own load intent accepts any age
        assertEquals("PLAYLIST_LOADED", handle(manager(), Audio30779_PlaylistManager.buildLoadIntent(app, FILE)));
    }

    @Test
    public void missingOrUnreadablePlaylistFileIsNotLoaded() throws Exception {
        // No file has been written yet in this test.
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", handle(manager(), action("LOAD")));
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // A truncated JSON object, so reading the file fails.
            out.write("{\"timestamp\":".getBytes());
        }
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", handle(manager(), action("LOAD")));
        // The current playlist is still the null set in listen, and SAVE reports ERROR_SAVING.
        assertEquals("ERROR:ERROR_SAVING", handle(manager(), action("SAVE")));
    }

    @Test
    public void expandReplacesTheTemplateAndSavesIt() throws Exception {
        // As the screen's expandPlaylist: an empty template, then EXPAND with the four arrays.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        template.path = "Audio30779/playlist_280104_266178_30779";
        // An empty template with the screen's path, which EXPAND replaces.
        Audio30779_PlaylistManager.setCurrentPlaylist(template.build());
        Intent expand = action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio30779_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio30779_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio30779_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio30779_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // nothing serves the feed here: it adds no track and the other entries remain
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", handle(manager(), expand));
        Playlist expanded = Audio30779_PlaylistManager.getCurrentPlaylist();
        // Three tracks, with the audio folder taken from the template's path.
        assertEquals(3, expanded.size());
        assertEquals("Audio30779", expanded.audioFolder);
        // LOAD reads back the file that SAVE_AFTER_EXPANDING wrote.
        assertEquals("PLAYLIST_LOADED", handle(manager(), action("LOAD")));
        assertEquals(3, Audio30779_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void cancelTurnsLoadAndExpandIntoCancelledStatuses() {
        Audio30779_PlaylistManager manager = manager();
        // CANCEL goes through onStartCommand on the same instance that then handles LOAD and
        // EXPAND.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        assertEquals("ERROR:CANCELLED_LOADING", handle(manager, action("LOAD")));
        Audio30779_PlaylistManager.setCurrentPlaylist(screenPlaylist("Audio30779"));
        // startsWith, as more broadcasts may follow the cancelled status.
        assertTrue(handle(manager, action("EXPAND")).startsWith("ERROR:CANCELLED_EXPANDING"));
    }

    @Test
    public void audio30776ManagerSavesAndLoadsItsPlaylist() {
        Audio30776_PlaylistManager.setCurrentPlaylist(screenPlaylist("Audio30776"));
        Audio30776_PlaylistManager manager = Robolectric.buildIntentService(Audio30776_PlaylistManager.class).create().get();
        String extra = "fr.norvivan.paradisislam1.PlaylistManager.extra.FILENAME";
        // SAVE names its file directly here, without the test's action helper.
        manager.onHandleIntent(new Intent(Audio30776_PlaylistManager.getActionPrefix() + "action.SAVE").putExtra(extra, "p76.json"));
        Audio30776_PlaylistManager.setCurrentPlaylist(null);
        // createLoadIntent builds the LOAD for p76.json.
        manager.onHandleIntent(Audio30776_PlaylistManager.createLoadIntent(app, "p76.json"));
        shadowOf(Looper.getMainLooper()).idle();
        // Broadcasts are not cleared here, so the two are the saved one followed by the loaded
        // one.
        assertEquals(2, broadcasts.size());
        assertTrue(broadcasts.get(1).getAction().endsWith("PLAYLIST_LOADED"));
        assertNotNull(Audio30776_PlaylistManager.getCurrentPlaylist());
        assertEquals(4, Audio30776_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(PlaylistStatus.FRESH, Audio30776_PlaylistManager.readStatus(app));
    }
}
