/*
 * Answers two yes/no questions for the offline cache. Storage comes from the external storage
 * state; downloads also need the network state that NetworkUtils reports.
 */
package fr.norvivan.paradisislam1;

import android.os.Environment;

/** When the offline cache can keep files and fetch new ones. */
public class CacheSettings {
    /** The cache's files live on external storage, so the cache is usable while it is mounted. */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloads need both the cache and the network. */
    public static boolean isDownloadAllowed() {
        return isCacheAvailable() && NetworkUtils.isAvailable();
    }
}
