package fr.norvivan.paradisislam1;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
            int type = intent.getIntExtra("fr.norvivan.paradisislam1.SetRingtoneService.RINGTONE_TYPE", -1);
            File file = copyTrack(item, folder, getDirectory(type));
            Uri uri = register(file, item.title, type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                success = true;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(success ? "fr.norvivan.paradisislam1.SetRingtoneService.RINGTONE_SET"
                : "fr.norvivan.paradisislam1.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private static File getDirectory(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                name = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return Environment.getExternalStoragePublicDirectory(name);
    }

    /**
     * An asset is read under the playlist's folder ("f" and "a.mp3" give "f/a.mp3"), a downloaded
     * track from its file in the offline cache, any other track from its uri. The copy keeps the
     * source's file name.
     */
    private File copyTrack(AudioItem item, String folder, File directory) throws IOException {
        InputStream in;
        String name = item.uri;
        if (item.isAsset()) {
            if (folder != null && !"".equals(folder))
                name = folder + "/" + name;
            in = getAssets().open(name);
        } else {
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            if (cache != null && cache.isCached(item.uri)) {
                name = cache.getPath(item.uri);
                in = new FileInputStream(name);
            } else {
                name = Uri.parse(item.uri).getLastPathSegment();
                in = new URL(item.uri).openStream();
            }
        }
        directory.mkdirs();
        File file = new File(directory, new File(name).getName());
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0)
                    out.write(buffer, 0, count);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /**
     * A MediaStore row left from an earlier copy to the same path is replaced. Only the flag of
     * the requested type is set.
     */
    private Uri register(File file, String title, int type) {
        String path = file.getAbsolutePath();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return getContentResolver().insert(contentUri, values);
    }
}
