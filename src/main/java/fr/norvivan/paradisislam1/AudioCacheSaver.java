/*
 * Writes a cache map to the app's private files on an IntentService worker thread, as a foreground
 * service with its own notification. The map to write is the one AudioCacheService has registered
 * under the requested file name. The result, SAVED or ERROR with the file name, goes back by local
 * broadcast. save and notification are also used by AudioCacheUpdater.
 */
package fr.norvivan.paradisislam1;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that file in the app's
 * private files, and replies SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService.
        startForeground(R.id.audio_cache_save_notification, notification(this));
        String filename = intent.getStringExtra("fr.norvivan.paradisislam1.extra.FILENAME");
        String action = "fr.norvivan.paradisislam1.AudioCacheSaver.broadcast.SAVED";
        try {
            // The map is looked up at write time, so the registered map is written as it stands
            // when this request runs.
            save(this, filename, AudioCacheService.getCache(filename));
        } catch (IOException e) {
            e.printStackTrace();
            action = "fr.norvivan.paradisislam1.AudioCacheSaver.broadcast.ERROR";
        }
        // The foreground notification is removed before the reply is sent.
        stopForeground(true);
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("fr.norvivan.paradisislam1.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * MODE_PRIVATE replaces the whole file, so each save holds one complete map.
     */
    static void save(Context context, String filename, AudioCacheMap cache) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            out.writeObject(cache);
        } finally {
            // Closing flushes the stream, and it happens even if writeObject throws.
            out.close();
        }
    }

    /** The foreground notification of a cache file write, on AudioCacheService's channel. */
    static Notification notification(Context context) {
        // setOnlyAlertOnce keeps repeated saves from alerting again while the notification stays
        // up.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .build();
    }
}
