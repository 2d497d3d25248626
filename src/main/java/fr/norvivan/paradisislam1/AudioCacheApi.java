/*
 * Declares the callback through which the offline cache reports status changes of its entries.
 */
package fr.norvivan.paradisislam1;

/** The offline cache as AudioCacheService offers it. */
public interface AudioCacheApi {
    /** Told of every status change of a cache entry. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
