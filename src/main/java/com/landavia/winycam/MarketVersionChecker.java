/*
 * Reads the app's version from its public store page and builds store links for a package.
 * Jsoup.connect(...).get() performs a blocking HTTP request, so on Android getMarketVersion must
 * run off the main thread. The scraped version is held in a static field and returned.
 */
package com.landavia.winycam;

import android.util.Log;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class MarketVersionChecker {
    private static final String LOG_TAG = StartFragment.class.getSimpleName();
    private static String VersionMarket;

    public static String getMarketVersion(String packageName){
        try {
            Document doc = Jsoup.connect(getPlayGoogleUri(packageName)).get();
            if (doc != null) {
                // The version is the first ".htlgb" entry starting with "1."
                Elements entries = doc.select(".htlgb");
                // Declared outside the loop so the log can show where the scan stopped. This is
                // the matching index, or min(10, entries.size()) when nothing matched.
                int i = 0;
                // Scans at most the first 10 matched elements.
                for(i = 0; i<10 && i < entries.size();i++) {
                    Log.d(LOG_TAG, "entries.get(" + i + ").text() =" + entries.get(i).text());
                    if(entries.get(i).text().startsWith("1.")){
                        VersionMarket = entries.get(i).text().trim();
                        break;
                    }
                }
                Log.i(LOG_TAG, "i=" + i +", VersionMarket =" + VersionMarket);
                return  VersionMarket;
            } else{
                return null;
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "getMarketVersion IOException");
            return null;
        }
    }

    public static String getMarketUri(String packageName){
        return ("market://details?id=" +packageName);
    }

    public static String getPlayGoogleUri(String packageName){
        // The package name is appended directly to STORE_URL.
        return (WinyCamGlobal.STORE_URL +packageName);
    }

}
