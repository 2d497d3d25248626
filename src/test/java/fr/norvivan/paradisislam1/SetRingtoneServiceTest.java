/*
 * Tests that SetRingtoneService copies a track into MediaStore and makes it the default ringtone,
 * notification or alarm sound, and that the two audio screens reach the service through their
 * track context menu. Each test listens on LocalBroadcastManager for the service's success or
 * error action, and run drives the service on the test thread and returns the last action
 * received. The sources are a bundled asset, a track fetched from a local HttpServer, and a file
 * registered in the audio cache map. The screen tests check the storage permission and
 * write-settings detours the menu takes before the service intent appears, and that live streams
 * are refused.
 */
package fr.norvivan.paradisislam1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The receiver filters on these two action strings; if they differ from what the service
     * sends, broadcasts stays empty and run fails on get(-1).
     */
    static final String SET = "fr.norvivan.paradisislam1.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "fr.norvivan.paradisislam1.SetRingtoneService.ERROR";
    static final String TYPE = "fr.norvivan.paradisislam1.SetRingtoneService.RINGTONE_TYPE";
    /**
     * A raw array with an unchecked cast, because Java cannot create an array of a generic type.
     */
    @SuppressWarnings("unchecked")
    static final Class<? extends Activity>[] SCREENS = new Class[]{Audio30776.class, Audio30779.class};

    private final Application app = RuntimeEnvironment.getApplication();
    private final Context context = app;
    /**
     * Actions in the order they were delivered; each test gets a fresh instance.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };
    private HttpServer server;
    private Host host;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        // Registered before every test and unregistered in tearDown, so no receiver outlives its
        // test.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // Clears the map stored under "audio_cache.dat", so the cache entry one test puts there is
        // not seen by the next.
        AudioCacheService.putCache("audio_cache.dat", null);
        // Only the remote-track test creates a server.
        if (server != null)
            server.stop(0);
    }

    /** Runs the service on the intent the screens build; returns the broadcast it sent. */
    static String run(Intent intent, List<String> broadcasts) {
        // The service is created through Robolectric, but onHandleIntent is called directly, so
        // the work finishes before this method goes on.
        SetRingtoneService service = Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get();
        service.onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper; without idling, broadcasts would
        // still be empty here.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * Builds the intent in the service's expected shape; folder is null for FILE items, which
     * carry their own URI.
     */
    private String run(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("fr.norvivan.paradisislam1.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("fr.norvivan.paradisislam1.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra(TYPE, type);
        return run(intent, broadcasts);
    }

    /**
     * TYPES and FOLDERS are parallel: index t pairs a sound type with its folder, and the
     * MediaStore flag columns checked in defaultSound follow the same order.
     */
    static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    static final String[] FOLDERS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};

    /**
     * Reads the default sound of TYPES[t] back through MediaStore: checks its row (file name, which
     * MediaStore may have made unique, the type's folder, only the type's flag set) and returns
     * its bytes.
     */
    static byte[] defaultSound(Context context, int t, String name) throws IOException {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, TYPES[t]);
        Cursor row = context.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.Media.IS_RINGTONE,
                MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM}, null, null, null);
        assertTrue(row.moveToFirst());
        // The display name itself is the failure message when it does not start with the expected
        // name.
        assertTrue(row.getString(0), row.getString(0).startsWith(name));
        assertEquals(FOLDERS[t] + "/", row.getString(1));
        // Flags sit in columns 2 to 4 in TYPES order; for t = 1 (notification) the row must read
        // 0, 1, 0.
        for (int j = 0; j < TYPES.length; j++)
            assertEquals(t == j ? 1 : 0, row.getInt(2 + j));
        row.close();
        return read(context.getContentResolver().openInputStream(sound));
    }

    /**
     * Drains the stream in 4096-byte chunks and closes it after a full read.
     */
    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    @Test
    public void assetTrackBecomesRingtoneNotificationOrAlarmSound() throws IOException {
        byte[] asset = read(context.getAssets().open("Audio30779/silence.wav"));
        AudioItem item = new AudioItem("silence.wav", "Silence", null, AudioItem.TrackType.ASSET);
        // The same asset is set as each type in turn, and each time the new default's bytes must
        // equal the asset's.
        for (int t = 0; t < TYPES.length; t++) {
            assertEquals(SET, run(item, "Audio30779", TYPES[t]));
            assertArrayEquals(asset, defaultSound(context, t, "silence"));
        }
    }

    @Test
    public void remoteTrackIsFetchedAndDownloadedTrackIsCopiedFromTheCache() throws IOException {
        final byte[] body = "remote audio".getBytes("UTF-8");
        // Port 0 lets the system choose a free port; the URI below reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String remote = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.mp3";
        // An alarm is TYPES index 2, so defaultSound is checked with t = 2.
        assertEquals(SET, run(new AudioItem(remote, "Tone", null, AudioItem.TrackType.FILE), null, RingtoneManager.TYPE_ALARM));
        assertArrayEquals(body, defaultSound(context, 2, "tone"));

        // a downloaded track is read from its cached file: its host here answers nothing
        String offline = "http://127.0.0.1:1/cached.mp3";
        File cached = new File(context.getCacheDir(), "1f_cached.mp3");
        OutputStream out = new FileOutputStream(cached);
        out.write("cached audio".getBytes("UTF-8"));
        out.close();
        // Both the path and the downloaded flag are set before the map is stored.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(offline, cached.getAbsolutePath());
        map.setDownloaded(offline, true);
        AudioCacheService.putCache("audio_cache.dat", map);
        assertEquals(SET, run(new AudioItem(offline, "Cached", null, AudioItem.TrackType.FILE), null, RingtoneManager.TYPE_RINGTONE));
        // TYPE_RINGTONE is index 0 in TYPES.
        assertEquals("cached audio", new String(defaultSound(context, 0, "cached"), "UTF-8"));
    }

    @Test
    public void missingSourceFileBroadcastsErrorAndKeepsTheDefault() {
        AudioItem item = new AudioItem("missing.wav", "Missing", null, AudioItem.TrackType.ASSET);
        assertEquals(ERROR, run(item, "Audio30779", RingtoneManager.TYPE_NOTIFICATION));
        // No default was set earlier in this test, so it stays null after the error.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }

    // ----- from the screens' track context menu (row 0: the bundled asset, row 2: a live stream)

    /** Opens a screen with its player and cache services bound, its playlist built. */
    private Activity open(Class<? extends Activity> screen) {
        // External storage is mounted before every screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        return host.open(screen);
    }

    /** Hands what the app started to the player and the playlist managers; returns SetRingtoneService's intent, if any. */
    private Intent ringtoneIntent() {
        Intent ringtone = null;
        // Clearing first leaves only the intents started by the latest pick; if several target the
        // service, the last one wins.
        host.others.clear();
        host.deliver(null);
        for (Intent i : host.others)
            if (i.getComponent().getClassName().equals(SetRingtoneService.class.getName()))
                ringtone = i;
        return ringtone;
    }

    @Test
    public void contextMenuSetsTheAssetTrackAsEachSoundOnBothScreens() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both screens are expected to yield these same bytes from row 0.
        byte[] asset = read(context.getAssets().open("Audio30776/silence.wav"));
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            for (int t = 0; t < TYPES.length; t++) {
                // Row 0, menu item t + 1: items 1, 2 and 3 give TYPES[0], TYPES[1] and TYPES[2],
                // as the assertion below checks.
                Host.pick(activity, 0, t + 1);
                Intent intent = ringtoneIntent();
                assertEquals(TYPES[t], intent.getIntExtra(TYPE, -1));
                // The intent the screen built is run as it is, so the screen's extras are tested
                // end to end.
                assertEquals(SET, run(intent, broadcasts));
                assertArrayEquals(asset, defaultSound(context, t, "silence"));
            }
        }
    }

    @Test
    public void storagePermissionIsAskedAndTheRequestCompletesWhenGranted() {
        // With the permission denied, the menu must ask for it before any service intent appears.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            // Item 2 asks for the notification sound.
            Host.pick(activity, 0, 2);
            assertNull(ringtoneIntent());
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // The request code and permission list are read back and passed unchanged to
            // onRequestPermissionsResult below.
            assertEquals(2, request.requestCode);
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
            // A granted result must finish the pending request: the notification intent from item
            // 2 then appears.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            assertEquals(RingtoneManager.TYPE_NOTIFICATION, ringtoneIntent().getIntExtra(TYPE, -1));
        }
    }

    @Test
    public void writeSettingsScreenIsOpenedAndTheRequestCompletesWhenAllowed() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            // The write-settings app op is set to errored, so the menu cannot go straight to the
            // service.
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
            Host.pick(activity, 0, 3);
            // Idles so the dialog appears; its positive button must then start the write-settings
            // screen for a result.
            Host.idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            // Request code 50 is the code the result is delivered back with at receiveResult
            // below.
            assertEquals(50, settings.requestCode);
            // No service intent may appear while the settings screen is pending.
            assertNull(ringtoneIntent());
            // The app op is allowed before the result arrives, so the pending alarm request from
            // item 3 can complete.
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
            assertEquals(RingtoneManager.TYPE_ALARM, ringtoneIntent().getIntExtra(TYPE, -1));
        }
    }

    @Test
    public void liveStreamIsRefused() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            // Row 2 is a live stream; item 2 asks for the notification sound, and no service
            // intent must follow.
            Host.pick(activity, 2, 2);
            assertNull(ringtoneIntent());
            // The toast text is formatted with the name of the sound that was asked for.
            assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                    ShadowToast.getTextOfLatestToast());
        }
    }
}
