/*
 * Maps each audio uri to its CacheItem: file path, downloaded flag, status and playback position.
 * Entries are created on the first write through itemFor, while reads of unknown keys get
 * CacheItem.empty() and add nothing. merge folds in a newer map and deletes superseded files in
 * the background. The map is written and read whole by Java serialization; the listeners are
 * transient and must be set again after a load.
 */
package fr.norvivan.paradisislam1;

import android.webkit.URLUtil;

import java.io.File;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The offline cache index: audio uri (the key) to its CacheItem. AudioCacheSaver writes it whole
 * to a file and AudioCacheLoader reads it back; the listeners are not saved.
 */
public class AudioCacheMap implements Serializable {
    /**
     * A fixed serialVersionUID keeps saved files readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** A map that stands for "no cache": AudioCacheService replaces it with a new one. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // Saved from a worker thread while the main thread changes it.
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    /**
     * Not serialized: null after a load until the owner sets it, and then status changes go
     * unreported.
     */
    transient AudioCacheApi.StatusListener statusListener;
    transient DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Creates and stores an empty entry on first use, so every setter works on a key the map has
     * never seen.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Folds other's entries into this map. other is the newer map, so its entry wins, except that
     * a downloaded entry is not replaced by one that is not. The downloaded file of a losing entry
     * that the winner does not use is deleted.
     */
    public void merge(AudioCacheMap other) {
        // Example: mine downloaded at /a, theirs not downloaded, so mine is kept. Mine downloaded
        // at /a, theirs downloaded at /b, so theirs replaces it and /a is deleted.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            CacheItem mine = items.get(key), theirs = entry.getValue();
            if (mine != null && mine.flagged && !theirs.flagged)
                continue;
            items.put(key, theirs);
            // Only a downloaded file that the kept entry does not point at is deleted, so the
            // winner's file is never removed.
            if (mine != null && mine.flagged && !mine.filePath.equals(theirs.filePath)) {
                final String path = mine.filePath;
                // The delete runs as a task, and its result is reported through the delete
                // listener when one is set.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onComplete(boolean success) {
                        if (deleteListener != null)
                            deleteListener.onFileDeleted(key, path, success);
                    }
                }).execute(path);
            }
        }
    }

    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** The entry for key, or an empty one when the map does not know key. */
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty entry is not stored, so lookups never grow the map.
        return item != null ? item : CacheItem.empty();
    }

    /** True when key's file has been downloaded whole. */
    public boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flagged;
    }

    public String getPath(String key) {
        return getItem(key).filePath;
    }

    public void setPath(String key, String path) {
        itemFor(key).filePath = path;
    }

    public void setDownloaded(String key, boolean downloaded) {
        itemFor(key).flagged = downloaded;
    }

    public CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    /** A new status is told to the status listener. */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = itemFor(key);
        // Setting the same status again is a no-op and sends no notification.
        if (item.status == status)
            return;
        item.status = status;
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    /** Sets key's saved playback position. */
    public void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    /** The folder that holds the downloaded files. */
    public String getDirectory() {
        // The folder lives in the app's external files directory and depends on
        // NetworkUtils.appContext having been set.
        return new File(NetworkUtils.appContext.getExternalFilesDir(null), "audio_cache").getAbsolutePath();
    }

    /** Where key's file goes: the uri's file name, prefixed with the uri's hash so that names stay apart. */
    public String createPath(String key) {
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }
}
