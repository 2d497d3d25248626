/*
 * Opens the app-store link named by a string resource, picking the store from MarketLinks and a
 * web fallback address.
 */
package fr.norvivan.paradisislam1;

import android.content.Context;
import android.widget.Toast;

public class Market42319 {
    public void runIntent(Context mContext) {
        String id = mContext.getApplicationContext().getResources().getString( R.string.Market42319_sublink);
        // In the isAmazon branch, an empty app id shows a toast instead of opening anything.
        if (MarketLinks.isAmazon()) {
            String appId = MarketLinks.getAppId(id);
            if(appId.length() > 0)
                MarketLinks.openWithFallback(mContext,"amzn://apps/"+appId,"http://www.amazon.com/gp/mas/dl/"+appId);
            else
                Toast.makeText(mContext,
                        R.string.unable_to_open_market_link,
                        Toast.LENGTH_SHORT)
                        .show();
        }
        else if (MarketLinks.isAltStore()) {
            String uri = MarketLinks.getStoreId(mContext, id);
            // In the alt-store branch, a null or empty store URI does nothing; otherwise that same
            // URI is used for both the app link and the fallback.
            if (uri != null && !uri.equals(""))
                MarketLinks.openWithFallback(mContext,uri,uri);
        }
        else {
            String fallbackUri;
            // The fallback prefix depends on the link type: "details?" and "developer?" go under
            // the Play Store apps path over http, "dev?" under the same path over https, and
            // anything else under the store root.
            if (id.startsWith("details?") || id.startsWith("developer?"))
                fallbackUri = "http://play.google.com/store/apps/" + id;
            else if (id.startsWith("dev?"))
                fallbackUri = "https://play.google.com/store/apps/" + id;
            else
                fallbackUri = "http://play.google.com/store/" + id;
            MarketLinks.openWithFallback(mContext,"market://" + id,fallbackUri);
        }
    }
}
