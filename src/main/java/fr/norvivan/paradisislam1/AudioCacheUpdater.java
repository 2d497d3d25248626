/*
 * Records a finished download in a cache file that AudioCacheService is not currently using, on an
 * IntentService worker thread run in the foreground. It takes the map registered for that file, or
 * loads it, or starts an empty one when no file exists. It marks the key as downloaded, saves the
 * file and broadcasts SAVED or ERROR with every extra of the request.
 */
package fr.norvivan.paradisislam1;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is not
 * AudioCacheService's current one, and saves that file. The reply, SAVED or ERROR, carries the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService.
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this));
        String filename = intent.getStringExtra("fr.norvivan.paradisislam1.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("fr.norvivan.paradisislam1.extra.KEY");
        String action = "fr.norvivan.paradisislam1.AudioCacheUpdater.broadcast.SAVED";
        try {
            // A map still registered for the file is the one a later switch to it will use.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    // Nothing is registered for the file, so it is read from disk; a read or cast
                    // error ends in the ERROR reply.
                    cache = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    // No file yet: a new map starts here and becomes the file's first content when
                    // saved below.
                    cache = new AudioCacheMap(null);
                }
            }
            cache.setPath(key, intent.getStringExtra("fr.norvivan.paradisislam1.extra.PATH"));
            // The path, the downloaded flag and the status are all set before the save, so the
            // file never holds a half-updated entry.
            cache.setDownloaded(key, true);
            // A map loaded here has no status listener, so the new status is stored without being
            // reported.
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.save(this, filename, cache);
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
            action = "fr.norvivan.paradisislam1.AudioCacheUpdater.broadcast.ERROR";
        }
        stopForeground(true);
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied into the reply, so the receiver gets KEY, PATH,
        // AUTOPLAY and AUTOPLAY_INTENT back unchanged.
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
