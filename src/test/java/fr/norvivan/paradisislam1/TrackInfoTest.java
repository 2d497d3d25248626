/*
 * Tests the background tasks that fetch track details, and the "Track info" dialog the two audio
 * screens build from them. ShoutcastMetadataTask is checked against a local HttpServer, and
 * UriMetadataTask and AssetMetadataTask against tags registered in Robolectric's
 * MediaMetadataRetriever shadow. Tasks report through TaskListener: Result keeps the outcome, and
 * run waits for the task and then idles the main looper so the callback lands. The server handler
 * records the path asked for and counts requests, which shows whether a lookup reached the
 * network. The screen tests swap the AsyncTask executor to run work inline, or queue it so a
 * lookup can be cancelled first.
 */
package fr.norvivan.paradisislam1;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    /**
     * Written by the server's handler thread and read by the test thread, hence volatile.
     */
    private volatile String page;
    private volatile String requested;
    private volatile int requests;

    /** Records how a task ended: null = not yet, "failed", or the list it completed with. */
    static class Result implements TaskListener {
        Object outcome;

        @Override
        public void onTaskFailed() {
            outcome = "failed";
        }

        @Override
        public void onTaskCompleted(ArrayList<Parcelable> data) {
            outcome = data;
        }
    }

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every path serves the same page; a test sets page before any request is made.
            requested = exchange.getRequestURI().getPath();
            requests++;
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUri() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream/live.mp3";
    }

    private final Result result = new Result();

    @SafeVarargs
    private final <P> Object run(LoaderTask<P> task, P... params) throws Exception {
        result.outcome = null;
        task.execute(params).get();
        shadowOf(Looper.getMainLooper()).idle();
        return result.outcome;
    }

    @Test
    public void statusLineParsing() {
        // The status line is the comma list inside the body: six numbers, then a title that keeps
        // its own commas, so "Artist - Song, live" stays whole.
        TrackInfo info = ShoutcastMetadataTask.parseStatusPage(
                "<html><body>12,1,30,100,9,128,Artist - Song, live</body></html>");
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(30, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, live", info.getSongTitle());
        // a field missing, a field not a number, a number too large, no body
        assertNull(ShoutcastMetadataTask.parseStatusPage("<html><body>12,1,30,100,9,Song</body></html>"));
        assertNull(ShoutcastMetadataTask.parseStatusPage("<html><body>12,x,30,100,9,128,Song</body></html>"));
        // 99999999999 is larger than an int can hold.
        assertNull(ShoutcastMetadataTask.parseStatusPage("<html><body>12,1,99999999999,100,9,128,Song</body></html>"));
        // Without the html and body tags, no status line is found.
        assertNull(ShoutcastMetadataTask.parseStatusPage("12,1,30,100,9,128,Song"));
    }

    @Test
    public void liveStreamReadsTheStatusPageOfItsServer() throws Exception {
        page = "<html><body>12,1,30,100,9,128,Artist - Song</body></html>";
        // The task asks the stream's host and port for /7.html instead of the stream path.
        ArrayList<?> data = (ArrayList<?>) run(new ShoutcastMetadataTask(result), streamUri());
        assertEquals("/7.html", requested);
        TrackInfo info = (TrackInfo) data.get(0);
        assertEquals("Artist - Song", info.getSongTitle());
        assertEquals(9, info.uniqueListeners);
    }

    @Test
    public void otherPageCompletesEmptyAndNoAnswerFails() throws Exception {
        page = "<html><body>It works!</body></html>";
        // A page without a status line completes with an empty list rather than failing.
        assertEquals(new ArrayList<>(), run(new ShoutcastMetadataTask(result), streamUri()));

        String uri = streamUri();
        // With the server stopped, the connection fails and the task reports failure.
        server.stop(0);
        assertEquals("failed", run(new ShoutcastMetadataTask(result), uri));
    }

    @Test
    public void fileTasksReadTheTags() throws Exception {
        // The URI is never fetched; the shadow returns the tags registered for it as a data source
        // key.
        String uri = "http://127.0.0.1/podcast/episode1.mp3";
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_YEAR, "2001");
        AlbumInfo album = (AlbumInfo) ((ArrayList<?>) run(new UriMetadataTask(result), uri)).get(0);
        assertEquals("Artist", album.artist);
        assertEquals("Album", album.album);
        assertEquals("2001", album.year);

        File file = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        // File-descriptor sources are keyed as "asset@" plus their offset, so this descriptor with
        // offset 16 reads the tags of "asset@16"; only the artist is registered there, so the year
        // is null.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata("asset@16", METADATA_KEY_ARTIST, "Asset artist");
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        album = (AlbumInfo) ((ArrayList<?>) run(new AssetMetadataTask(result), afd)).get(0);
        assertEquals("Asset artist", album.artist);
        assertNull(album.year);

        // An exception registered for a data source makes that lookup report failure.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("broken.mp3"),
                new IllegalArgumentException("unreadable"));
        assertEquals("failed", run(new UriMetadataTask(result), "broken.mp3"));
    }

    // The screens: "Track info" (context group 6) on a row, as a user chooses it. Robolectric's
    // showDialog prepares a dialog only when it creates it, and its removeDialog only forgets it.

    private static final Class<?>[] SCREENS = { Audio30776.class, Audio30779.class };

    @SuppressWarnings("unchecked")
    private AppCompatActivity open(Class<?> type) {
        return new Host().open((Class<AppCompatActivity>) type);
    }

    private static AudioItem item(AppCompatActivity a, int position) {
        // The row's AudioItem, read from the PlaylistAdapter on R.id.recycler.
        return ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** Chooses "Track info" on the row; returns the info dialog, null when none opened. */
    private static Dialog trackInfo(AppCompatActivity a, int position) {
        // The item id carries the row position, and group 6 picks "Track info".
        RoboMenuItem menuItem = new RoboMenuItem(position);
        menuItem.setGroupId(6);
        a.onContextItemSelected(menuItem);
        shadowOf(Looper.getMainLooper()).idle();
        // Dialog id 2 is the info dialog; with the executor swapped, the lookup has already ended
        // by this point.
        return shadowOf(a).getDialogById(2);
    }

    private static String text(Dialog d, int id) {
        TextView view = d.findViewById(id);
        // Hidden views read as null, so the tests can assert that a section is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private AppCompatActivity openWithStream(Class<?> screen) {
        AppCompatActivity a = open(screen);
        // Points row 2 at the local server, and resets requests so only the lookups that follow
        // are counted.
        item(a, 2).uri = "http://localhost:" + server.getAddress().getPort() + "/;";
        requests = 0;
        return a;
    }

    @Test
    public void screensShowTheStatusOfALiveStream() {
        // Runs the background work inline, so each lookup finishes inside trackInfo.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        page = "<html><body>12,1,30,100,9,128,Artist - Song</body></html>";
        for (Class<?> screen : SCREENS) {
            Dialog d = trackInfo(openWithStream(screen), 2);
            assertTrue(d.isShowing());
            // The title joins the row name and the song title with a blank line.
            assertEquals("Live radio\n\nArtist - Song", text(d, R.id.title_text));
            // The numbers 12, 9, 30, 100 and 128 come from the page's fields in order; 1 shows as
            // "Stream is online".
            assertEquals("Stream is online\nListeners: 12 (unique: 9)\nPeak listeners: 30\nMax listeners: 100\n"
                    + "Bitrate: 128 kbps", text(d, R.id.shoutcast_text));
            assertEquals("A live stream on the local stream server.", text(d, R.id.description_text));
        }
    }

    @Test
    public void otherPageShowsTitleAndDescriptionAndAudio30779SkipsItNextTime() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        page = "<html><body>It works!</body></html>";
        for (Class<?> screen : SCREENS) {
            AppCompatActivity a = openWithStream(screen);
            Dialog d = trackInfo(a, 2);
            assertEquals("Live radio", text(d, R.id.title_text));
            assertEquals("A live stream on the local stream server.", text(d, R.id.description_text));
            // With no status line, the stream section stays hidden.
            assertNull(text(d, R.id.shoutcast_text));
            d.dismiss();
            // Audio30779 makes no second request, so the count stays at 1; Audio30776 fetches
            // again and reaches 2.
            assertTrue(trackInfo(a, 2).isShowing());
            assertEquals(screen == Audio30779.class ? 1 : 2, requests);
        }
    }

    @Test
    public void filesShowTheirTagsOnAudio30779AndTitleAndDescriptionOnAudio30776() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every file-descriptor source maps to "bundled asset", so the asset in row 0 gets the
        // registered tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled asset");
        for (String source : new String[] { "bundled asset", "http://localhost:8080/audio/track1.mp3",
                "http://localhost:8080/audio/track2.mp3" }) {
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2001");
        }
        for (Class<?> screen : SCREENS) {
            // Only Audio30779 shows the tag fields; on Audio30776 they stay hidden.
            boolean tags = screen == Audio30779.class;
            for (int position = 0; position < 2; position++) {
                Dialog d = trackInfo(open(screen), position);
                // Row 0 is "Silence" on both screens, but row 1's expected title differs between
                // them.
                assertEquals(position == 0 ? "Silence" : tags ? "Track 2" : "Track 1", text(d, R.id.title_text));
                assertEquals(tags ? "Artist" : null, text(d, R.id.artist_text));
                assertEquals(tags ? "Album" : null, text(d, R.id.album_text));
                assertEquals(tags ? "2001" : null, text(d, R.id.year_text));
                // Every file row shows a non-empty description on both screens.
                assertTrue(text(d, R.id.description_text).length() > 0);
            }
        }
    }

    @Test
    public void aFailedLookupClosesTheProgressWithAToastOnAudio30779() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Row 1 on Audio30779 reads this URI, so its lookup fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8080/audio/track2.mp3"),
                new IllegalArgumentException("unreadable"));
        AppCompatActivity a = open(Audio30779.class);
        // Neither the info dialog (2) nor dialog 3 remains, and a toast reports the failure.
        assertNull(trackInfo(a, 1));
        assertNull(shadowOf(a).getDialogById(3));
        assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() {
        List<Runnable> queued = new ArrayList<>();
        // Background work is queued instead of run, so the dialog can be cancelled before the
        // lookup starts.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        page = "<html><body>12,1,30,100,9,128,Artist - Song</body></html>";
        for (Class<?> screen : SCREENS) {
            AppCompatActivity a = openWithStream(screen);
            trackInfo(a, 2);
            shadowOf(a).getDialogById(3).cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(a).getDialogById(3));
            // The queued work runs only after the cancel; zero requests and no info dialog show
            // the cancelled lookup never reached the server.
            for (Runnable r : queued)
                r.run();
            queued.clear();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, requests);
            assertNull(shadowOf(a).getDialogById(2));
        }
    }
}
