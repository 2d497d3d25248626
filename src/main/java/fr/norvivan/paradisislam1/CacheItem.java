/*
 * Holds one serializable cache-index entry per audio uri: a status, a file path, a completion flag
 * and a saved playback position. empty() gives the default entry.
 */
package fr.norvivan.paradisislam1;

import java.io.Serializable;

/** One entry of the offline cache index: where the file of an audio uri is, and its state. */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** True while the file at filePath holds the whole download. */
    public boolean flagged;
    public CacheStatus status = CacheStatus.NONE;
    /**
     * Starts empty rather than null, so an entry from empty() always has a non-null path.
     */
    public String filePath = "";
    /** The saved playback position. */
    public int progress;

    /** An entry that holds nothing, for a key the cache does not know. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
