/*
 * Loads a saved cache map from the app's private files on an IntentService worker thread. On
 * success it registers the map with AudioCacheService, then always answers by local broadcast. The
 * reply action tells success, a missing file or a read error apart, and it carries back the file
 * name and the caller's MERGE_AND_DELETE flag.
 */
package fr.norvivan.paradisislam1;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache map saved in FILENAME, registers it with AudioCacheService.putCache under that
 * name, and replies LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("fr.norvivan.paradisislam1.extra.FILENAME");
        // The action starts as LOADED and is changed only by the catch blocks below.
        String action = "fr.norvivan.paradisislam1.AudioCacheLoader.broadcast.LOADED";
        try {
            // putCache runs only if load returns, so a failed read registers nothing.
            AudioCacheService.putCache(filename, load(this, filename));
        } catch (FileNotFoundException e) {
            // A missing file gets its own reply, so a cache that was never saved can be told from
            // one that cannot be read.
            action = "fr.norvivan.paradisislam1.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
            action = "fr.norvivan.paradisislam1.AudioCacheLoader.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("fr.norvivan.paradisislam1.extra.FILENAME", filename);
        // MERGE_AND_DELETE is passed back unchanged, or false when the request did not carry it.
        reply.putExtra("fr.norvivan.paradisislam1.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("fr.norvivan.paradisislam1.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Reads one serialized AudioCacheMap from the named file in the app's private files. Its
     * listeners are transient, so they come back null.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename));
        try {
            return (AudioCacheMap)in.readObject();
        } finally {
            // The stream is closed even when readObject or the cast throws.
            in.close();
        }
    }
}
