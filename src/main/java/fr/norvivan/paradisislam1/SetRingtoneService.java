/*
 * Each intent names an AudioItem, its asset folder and a RingtoneManager type. The type picks the
 * shared storage directory, openTrack picks a source stream, and saveSound copies that stream and
 * returns a MediaStore row, which then becomes the type's default sound. Any IOException or
 * RuntimeException, such as a missing item extra or an unsupported type, is caught, so a failing
 * request still ends with the failure broadcast.
 */
package fr.norvivan.paradisislam1;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets one track as the ringtone, notification or alarm sound, one request at a time on the
 * IntentService worker thread. The screens start it after their own checks (storage, permissions,
 * not a live stream). The track is copied to the shared storage's folder for that type, registered
 * in MediaStore.Audio and made the default; RINGTONE_SET or ERROR is broadcast locally.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean success = false;
        try {
            AudioItem item = intent.getParcelableExtra("fr.norvivan.paradisislam1.SetRingtoneService.AUDIO_ITEM");
            String folder = intent.getStringExtra("fr.norvivan.paradisislam1.SetRingtoneService.AUDIO_FOLDER");
            // When the extra is absent this is -1, which getDirectory rejects with
            // IllegalArgumentException, reported as a failure below.
            int type = intent.getIntExtra("fr.norvivan.paradisislam1.SetRingtoneService.RINGTONE_TYPE", -1);
            // The directory is resolved before the track is opened, so a bad type fails without
            // opening any stream.
            String directory = getDirectory(type);
            InputStream in = openTrack(item, folder);
            Uri uri;
            try {
                // The file name is the uri's last path segment, e.g. a uri ending in /p/a.mp3
                // gives "a.mp3", and its extension later selects the MIME type.
                uri = saveSound(in, Uri.parse(item.uri).getLastPathSegment(), item.title, type, directory);
            } finally {
                // The input is closed here on every path, because copy closes only the output.
                in.close();
            }
            // A null row means MediaStore refused the insert; no default is set and the failure
            // broadcast follows.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                success = true;
            }
        } catch (IOException | RuntimeException e) {
            // Only logged here; the outcome reaches the screens through the broadcast below.
            e.printStackTrace();
        }
        Intent result = new Intent(success ? "fr.norvivan.paradisislam1.SetRingtoneService.RINGTONE_SET"
                : "fr.norvivan.paradisislam1.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The shared storage folder of the sound type. */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                // Caught in onHandleIntent, turning an unsupported type into the failure
                // broadcast.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * An asset is read under the playlist's folder ("f" and "a.mp3" give "f/a.mp3"), a downloaded
     * track from its file in the offline cache, any other track from its uri.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String name = item.uri;
            if (folder != null && !"".equals(folder))
                name = folder + "/" + name;
            return getAssets().open(name);
        }
        // Uses the same index file as PlaylistAdapter, so a track the screens downloaded is read
        // from local storage instead of the network.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.isCached(item.uri))
            return new FileInputStream(cache.getPath(item.uri));
        // A remote track is read over the network on the worker thread; a uri that is not a valid
        // URL throws MalformedURLException, an IOException.
        return new URL(item.uri).openStream();
    }

    /**
     * Writes the sound as name in the shared storage's directory and registers it in
     * MediaStore.Audio with only the flag of its type set. From API 29 the shared storage is
     * written through MediaStore; before, the file is written directly and its path registered,
     * replacing a row left from an earlier copy to that path. Returns the row's uri, or null.
     */
    private Uri saveSound(InputStream in, String name, String title, int type, String directory) throws IOException {
        // A name with no extension, or an unknown one, gives a null MIME type.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Exactly one of the three flags is true, because getDirectory has already rejected any
        // other type.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // The directory name gets a trailing slash, e.g. "Ringtones" becomes "Ringtones/".
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            Uri uri = resolver.insert(collection, values);
            if (uri != null)
                copy(in, resolver.openOutputStream(uri));
            return uri;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // Creates the directory when it is missing; if it still does not exist, the
        // FileOutputStream below throws an IOException.
        dir.mkdirs();
        File file = new File(dir, name);
        copy(in, new FileOutputStream(file));
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // Removes any row already registered for this path before inserting, so rewriting the same
        // file leaves a single row.
        resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        return resolver.insert(collection, values);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8 KB chunks until end of stream.
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } finally {
            // Only the output is closed here; the caller owns and closes the input.
            out.close();
        }
    }
}
