/*
 * Drives AudioCacheService against a local HTTP server whose reply depends on the requested file
 * name, and records every cache and downloader broadcast. Robolectric does not run started
 * services on its own, so run() creates each started IntentService and calls onHandleIntent on the
 * test thread until no start is left; downloads, saves and merges therefore finish before the
 * assertions. restart() destroys the service, drops the in-memory map and selects the saved index
 * again, which shows what actually reached the file. The player's starts are only collected in
 * others unless a test holds an AudioService.
 */
package fr.norvivan.paradisislam1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String PREFIX = "fr.norvivan.paradisislam1.";
    /**
     * setUp sets byte 7, so a byte-for-byte comparison tells the served body apart from an empty
     * or zero-filled file.
     */
    private final byte[] audio = new byte[3000];
    /**
     * Body of slow.mp3: all 2500 KiB are sent and flushed at once, then the handler waits on
     * release before the last 4096 bytes, which keeps a download in progress.
     */
    private final byte[] big = new byte[2500 * 1024];
    /**
     * Counts every request, so a test can show that a cached track is not fetched a second time.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Holds the slow response open; tearDown counts it down so that no server thread stays
     * blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    /** Started services that are not part of the cache (the player). */
    private final List<Intent> others = new ArrayList<>();
    private HttpServer server;
    private String base;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private AudioCacheService service;
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        audio[7] = 42;
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.incrementAndGet();
            boolean slow = path.endsWith("slow.mp3"), html = path.endsWith("page.mp3");
            // The file name picks the reply: broken.mp3 gets status 500, page.mp3 an HTML page,
            // slow.mp3 the stalled large body, and anything else the small audio body.
            int code = path.endsWith("broken.mp3") ? 500 : 200;
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            byte[] body = slow ? big : html ? "<html></html>".getBytes() : audio;
            // For slow.mp3 the declared length also counts the withheld tail, 2560000 + 4096 =
            // 2564096 bytes, which is the maximum the progress test expects.
            exchange.sendResponseHeaders(code, slow ? body.length + 4096 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
                if (slow) {
                    out.flush();
                    release.await();
                    out.write(new byte[4096]);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        app = RuntimeEnvironment.getApplication();
        // a new process: no cache map is registered yet
        AudioCacheService.putCache("audio_cache.dat", null);
        // The screen's own index name is cleared as well, for the merge test.
        AudioCacheService.putCache("Audio30779_cache.dat", null);
        IntentFilter filter = new IntentFilter();
        // Every cache action and the downloader's cancel report are recorded.
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"})
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        filter.addAction(PREFIX + "FileDownloader.broadcast.CANCELLED");
        // An intent that carries a category the filter lacks does not match, so the default
        // category is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // as the screens do once bound
        service.selectCache("audio_cache.dat");
        // Lets any job the selection started finish before a test begins.
        run();
    }

    @After
    public void tearDown() {
        // The service is destroyed and the registered map then dropped, so no static cache state
        // reaches the next test.
        controller.destroy();
        AudioCacheService.putCache("audio_cache.dat", null);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Unblocks a slow handler that is still waiting, so stop(0) does not leave it hanging.
        release.countDown();
        server.stop(0);
    }

    /** Runs each service that was started, as the system does, until none is left. */
    private void run() throws Exception {
        for (Intent next; ; ) {
            // Idling first delivers posted work, which may itself start services.
            shadowOf(Looper.getMainLooper()).idle();
            // Each call removes the intent it returns, so the loop ends once every start has been
            // handled.
            if ((next = shadowOf(app).getNextStartedService()) == null)
                return;
            Class<?> type = Class.forName(next.getComponent().getClassName());
            // When the test holds a player, its start intents go to that instance instead of a new
            // service.
            if (type == AudioService.class && player != null) {
                player.onStartCommand(next, 0, 1);
                continue;
            }
            // Only direct IntentService subclasses are run here; any other start, such as the
            // player's when no instance is held, is only recorded.
            if (type.getSuperclass() != android.app.IntentService.class) {
                others.add(next);
                continue;
            }
            Object started = Robolectric.buildService(type.asSubclass(android.app.Service.class), next).create().get();
            // onHandleIntent is protected, so it is called by reflection. It runs on the test
            // thread rather than a worker thread, so each job finishes before the loop looks for
            // the next start.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(started, next);
        }
    }

    /** The process ends; a new service selects the saved index. */
    private void restart() throws Exception {
        // The run() after destroy lets any job the destruction starts, such as a save, finish
        // before the map is dropped.
        controller.destroy();
        run();
        // With no registered map, the new service can learn its entries only from the saved file.
        AudioCacheService.putCache("audio_cache.dat", null);
        service = (controller = Robolectric.buildService(AudioCacheService.class).create()).get();
        service.selectCache("audio_cache.dat");
        run();
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        // Polls up to 500 times at 10 ms, about 5 seconds, and idles the main looper each round so
        // that work posted from other threads is delivered.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more here, so a timeout fails the test instead of passing
        // silently.
        assertTrue(condition.getAsBoolean());
    }

    private Intent last(String action) {
        // Holds the latest broadcast with that action, or null when none was sent.
        Intent found = null;
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + action))
                found = intent;
        return found;
    }

    private List<String> statuses(String key) {
        // Collects the STATUS values sent for one key, in the order they were sent.
        List<String> seen = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (intent.getAction().endsWith("STATUS_CHANGE") && key.equals(intent.getStringExtra(PREFIX + "extra.FILE")))
                seen.add(intent.getStringExtra(PREFIX + "extra.STATUS"));
        return seen;
    }

    private boolean foreground() {
        return shadowOf(service).getLastForegroundNotification() != null && !shadowOf(service).isForegroundStopped();
    }

    private String downloadAndRun(String uri) throws Exception {
        assertTrue(service.downloadDefault(uri));
        run();
        // The path is returned even when the download failed, so callers can check that no file
        // was left.
        return service.getFilePath(uri);
    }

    @Test
    public void downloadsIntoTheCacheAndANewServiceReadsTheIndexBack() throws Exception {
        String uri = base + "a.mp3";
        assertTrue(service.downloadDefault(uri));
        // The service goes to the foreground as soon as a download is queued, before any job runs.
        assertTrue(foreground());
        run();

        // Expects exactly these three statuses, in this order, with none repeated.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        File file = new File(service.getFilePath(uri));
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
        // Foreground ends once nothing is left to download.
        assertFalse(foreground());
        assertNotNull(last("SAVED"));
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // the process ends; a new service reads the saved index
        restart();
        assertTrue(service.isCached(uri));
        assertEquals(file.getPath(), service.getFilePath(uri));
    }

    @Test
    public void aChangeWhileTheIndexIsBeingSavedIsSavedLater() throws Exception {
        String uri = base + "a.mp3";
        assertTrue(service.downloadDefault(uri));
        shadowOf(Looper.getMainLooper()).idle();
        // The first start is the download job; running it by hand fixes the order of the steps
        // that follow.
        Intent job = shadowOf(app).getNextStartedService();
        Robolectric.buildService(FileDownloader.class, job).create().get().onHandleIntent(job);
        shadowOf(Looper.getMainLooper()).idle();
        // the finished download starts a save; the saver writes the index, then the player starts
        Intent save = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // The status change comes after the saver has run, so only a later save can record it.
        Thread.sleep(5);
        service.setStatus(uri, CacheItem.CacheStatus.PLAYING);
        // The change has to trigger another save; restart then reads the file back, which proves
        // that PLAYING was written.
        run();
        restart();
        assertEquals(CacheItem.CacheStatus.PLAYING, service.getItem(uri).status);
    }

    @Test
    public void aCachedTrackIsNotFetchedAgainAndCanBeResetAndDeleted() throws Exception {
        String uri = base + "a.mp3";
        String path = downloadAndRun(uri);
        assertEquals(1, hits.get());

        assertTrue(service.downloadDefault(uri));
        run();
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
        // The second request is answered from the cache with the same path and no new request to
        // the server.
        assertEquals(1, hits.get());
        assertFalse(foreground());

        service.getItem(uri).progress = 5000;
        // Progress set by hand to 5000 is reset to 0.
        service.setItemProgress(uri, 0);
        assertEquals(0, service.getItem(uri).progress);

        // the DELETE intent, as a screen sends it when the service is not bound
        controller.withIntent(new Intent(PREFIX + "AudioCache.action.DELETE").putExtra(PREFIX + "extra.FROM_URI", uri)).startCommand(0, 2);
        waitFor(() -> last("DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void downloadAndPlayStartsThePlayerOnceTheFileIsThere() throws Exception {
        String uri = base + "a.mp3";
        Intent play = new Intent(PREFIX + "audio.action.PLAY").setClassName(app, PREFIX + "AudioService");
        // The player's PLAY intent is wrapped so that the cache service can fire it once the file
        // is ready.
        PendingIntent autoplay = PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE);
        // the DOWNLOAD intent, as a screen sends it when the service is not bound
        controller.withIntent(new Intent(PREFIX + "AudioCache.action.DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", uri)
                .putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay)).startCommand(0, 1);
        run();
        // With no player held by the test, the PLAY start lands in others exactly once.
        assertEquals(1, others.size());
        assertEquals(PREFIX + "audio.action.PLAY", others.get(0).getAction());
        assertTrue(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void aRunningDownloadShowsProgressAndCanBeCancelled() throws Exception {
        String uri = base + "slow.mp3";
        assertTrue(service.downloadDefault(uri));
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(app).getNextStartedService();
        // the downloader runs on its own worker thread
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the download notification reports some progress.
        waitFor(() -> shadowOf(manager).getNotification(R.id.audio_download_notification) != null
                && shadowOf(manager).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        Notification progress = shadowOf(manager).getNotification(R.id.audio_download_notification);
        assertEquals(big.length + 4096, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // At least 2048 KiB of the 2500 KiB sent before the pause must have been reported.
        assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) >= 2048 * 1024);
        assertEquals(app.getString(R.string.status_downloading), progress.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, service.getItem(uri).status);

        // another download waits in the downloader's queue
        String next = base + "a.mp3";
        assertTrue(service.downloadDefault(next));
        // The second request is delivered as start 2, so it waits behind the blocked transfer.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        service.cancelDownload(uri);
        // The cancel arrives as start 3 while the first transfer is still blocked.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        // on stopSelf the system destroys the downloader
        if (shadowOf(downloader.get()).isStoppedBySelf())
            downloader.destroy();
        // Releasing the tail lets the blocked read return, so the worker can end the cancelled
        // transfer.
        release.countDown();
        String path = service.getFilePath(uri);
        waitFor(() -> service.getItem(uri).status == CacheItem.CacheStatus.CANCELLED);
        // the worker ends its transfer and reports it, once; then the waiting download runs
        waitFor(() -> service.isCached(next));
        assertFalse(foreground());
        assertEquals(1, broadcasts.stream().filter(i -> i.getAction().endsWith("FileDownloader.broadcast.CANCELLED")).count());
        assertFalse(new File(path).exists());
        // Neither the final file nor its .part file remains.
        assertFalse(new File(path + ".part").exists());
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(uri).status);
    }

    @Test
    public void aCancelQueuedBehindItsDownloadReportsNoError() throws Exception {
        String uri = base + "a.mp3";
        assertTrue(service.downloadDefault(uri));
        // The cancel reaches the downloader only after the queued download has finished, so the
        // status stays DOWNLOADED.
        service.cancelDownload(uri);
        run();
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);
    }

    @Test
    public void anHtmlPageOrAServerErrorEndsInError() throws Exception {
        // Covers two failures: an HTML content type and a 500 status.
        for (String name : new String[] {"page.mp3", "broken.mp3"}) {
            String uri = base + name;
            // Cleared on each pass so that last("ERROR") belongs to this uri.
            broadcasts.clear();
            String path = downloadAndRun(uri);
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(uri).status);
            String message = last("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
            // The message names the cause: the content type or the status code.
            assertTrue(message, message.contains(name.equals("page.mp3") ? "text/html" : "500"));
            assertEquals(uri, last("ERROR").getStringExtra(PREFIX + "extra.FILE"));
            assertFalse(new File(path).exists());
            assertFalse(service.isCached(uri));
            assertFalse(foreground());
        }
    }

    @Test
    public void aScreensLegacyCacheFileIsMergedAndDeletedOnce() throws Exception {
        String key = base + "old.mp3";
        // Builds an index with one downloaded entry, to be written under the screen's own file
        // name.
        AudioCacheMap legacy = new AudioCacheMap(null);
        legacy.setPath(key, "/music/old.mp3");
        legacy.setDownloaded(key, true);
        AudioCacheSaver.save(app, "Audio30779_cache.dat", legacy);

        // Loading that name merges its entries into the selected index.
        service.loadCache("Audio30779_cache.dat");
        run();
        assertTrue(service.isCached(key));
        assertEquals("/music/old.mp3", service.getFilePath(key));
        // The legacy file is removed asynchronously after the merge.
        waitFor(() -> !app.getFileStreamPath("Audio30779_cache.dat").exists());

        // the merged entry goes into the shared index; the legacy file is not asked for again
        restart();
        assertTrue(service.isCached(key));
        service.loadCache("Audio30779_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theScreensActOnTheCacheThroughTheBoundService() throws Exception {
        // From here on, run() hands the player's start intents to this instance.
        player = new Host(service).player;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (Class<? extends Activity> type : List.of(Audio30776.class, Audio30779.class)) {
            Activity screen = Robolectric.buildActivity(type).setup().get();
            run();
            String[] files = app.getResources().getStringArray(type == Audio30776.class ? R.array.Audio30776_track_files : R.array.Audio30779_track_files);
            // Each track array lists an asset, a web uri and a stream in that order, and rows 0, 1
            // and 2 follow it.
            String asset = files[0], uri = files[1], stream = files[2];

            // download: the file is already where the downloader puts it, so it is not fetched again
            assertTrue(Host.pick(screen, 1, PlaylistAdapter.GROUP_DOWNLOAD));
            // Picking the entry only queues the job; the status stays QUEUED until run().
            assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(uri).status);
            Files.write(new File(shadowOf(app).peekNextStartedService().getStringExtra(PREFIX + "extra.TO_PATH")).toPath(), audio);
            run();
            assertTrue(service.isCached(uri));

            // the sync task marks the row that plays and keeps the downloaded one, then marks the one that streams
            assertTrue(Host.pick(screen, 0, PlaylistAdapter.GROUP_PLAY));
            run();
            waitFor(() -> service.getItem(asset).status == CacheItem.CacheStatus.PLAYING);
            assertTrue(service.isCached(uri));
            assertTrue(Host.pick(screen, 2, PlaylistAdapter.GROUP_PLAY));
            run();
            // Streaming row 2 stops the asset row.
            waitFor(() -> service.getItem(stream).status == CacheItem.CacheStatus.STREAMING
                    && service.getItem(asset).status == CacheItem.CacheStatus.STOPPED);

            service.getItem(uri).progress = 5000;
            assertTrue(Host.pick(screen, 1, PlaylistAdapter.GROUP_RESET_POSITION));
            // The reset applies at once, with no job to run.
            assertEquals(0, service.getItem(uri).progress);
            String path = service.getFilePath(uri);
            assertTrue(Host.pick(screen, 1, PlaylistAdapter.GROUP_DELETE_CACHED_FILE));
            waitFor(() -> !service.isCached(uri));
            assertFalse(new File(path).exists());

            // cancel a requested download
            assertTrue(Host.pick(screen, 1, PlaylistAdapter.GROUP_DOWNLOAD));
            // Cleared so that the next start read is the cancel itself.
            shadowOf(app).clearStartedServices();
            assertTrue(Host.pick(screen, 1, PlaylistAdapter.GROUP_CANCEL_DOWNLOAD));
            Intent cancel = shadowOf(app).getNextStartedService();
            assertEquals(PREFIX + "FileDownloader.action.CANCEL", cancel.getAction());
            assertEquals(uri, cancel.getStringExtra(PREFIX + "extra.FROM_URI"));
        }
    }
}
