/*
 * Keeps the application context so that store-selection booleans can be read from resources, and
 * builds view intents for store pages. Until init() runs, both settings read as false.
 * openWithFallback tries one uri and, if no activity handles it, starts the other.
 */
package fr.norvivan.paradisislam1;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links for Market42319. Stand-in for the store apps: there is no store app here, so the
 * intent is only started (Robolectric records it). Which store is used is a build setting, the
 * boolean resources amazon_store and alt_store (false: the default store).
 */
public class MarketLinks {
    private static Context appContext;

    static void init(Context context) {
        // Keeps the application context rather than the caller's context, so no screen is held by
        // this static field.
        appContext = context.getApplicationContext();
    }

    private static boolean setting(int id) {
        return appContext != null && appContext.getResources().getBoolean(id);
    }

    public static boolean isAmazon() {
        return setting(R.bool.amazon_store);
    }

    public static boolean isAltStore() {
        return setting(R.bool.alt_store);
    }

    /** The app id of a "details?id=APP" link, else the id as given. */
    public static String getAppId(String id) {
        // For example, "details?id=a.b&hl=fr" gives start 8, end 14 and the id "a.b". Without a
        // following '&', the id runs to the end of the string.
        int start = id.indexOf("id=");
        if (start < 0) return id;
        int end = id.indexOf('&', start);
        return id.substring(start + 3, end < 0 ? id.length() : end);
    }

    /** The alternative store's page for the app, from the string alt_store_uri ("%s" = app id). */
    public static String getStoreId(Context context, String id) {
        return String.format(context.getString(R.string.alt_store_uri), getAppId(id));
    }

    public static void openWithFallback(Context context, String uri, String fallbackUri) {
        try {
            context.startActivity(viewIntent(uri));
        } catch (ActivityNotFoundException e) {
            // Only a missing handler leads to the fallback. If the fallback has no handler either,
            // its ActivityNotFoundException reaches the caller.
            context.startActivity(viewIntent(fallbackUri));
        }
    }

    private static Intent viewIntent(String uri) {
        // NEW_TASK lets a context that is not an activity start the view.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
