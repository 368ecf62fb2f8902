/*
 * Builds the server's endpoint URLs from one base, so changing SERVER_URL moves them all. It also
 * provides a Wi-Fi check.
 */
package com.talletor.demoarchive.ntutils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Constants {

    // The app's server; stubs/server.py stands in for it on this machine
    public static final String SERVER_URL = "http://localhost:8080/";
    public static final String DEMOS_URL = SERVER_URL + "demos";
    public static final String LOGIN_URL = SERVER_URL + "login";
    public static final String RATING_URL = SERVER_URL + "rating";
    /**
     * The URL ends with the query key, so callers append the demo id directly.
     */
    public static final String COMMENTS_URL = SERVER_URL + "comments?demo_id=";

    public static final String NEW_RATING = "NewRating";
    public static final String NEW_RATING_REQ = "req_new_rating";

    public static boolean isWifiAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // This is true only when an active network exists, is connected and is Wi-Fi. With no
        // active network it is false.
        return netInfo != null && netInfo.isConnected() && netInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
