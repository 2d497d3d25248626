/*
 * Reports whether a network connection is up, using a static application context that init()
 * stores. isAvailable depends on init having run first.
 */
package fr.norvivan.paradisislam1;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network state for the offline cache, read from the application context AudioCacheService hands over. */
public class NetworkUtils {
    static Context appContext;

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** True while a network connection is up. */
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // When there is no active network the result is null, which counts as offline.
        return info != null && info.isConnected();
    }
}
