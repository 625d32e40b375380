/*
 * Keeps the application context in a static field and reports whether the active network is
 * connected. init must run once before isNetworkAvailable, because that method reads the context
 * without checking it.
 */
package com.garsatro.music.GusttavoLima;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state helpers.
 */
public final class NetworkUtils
{
    /**
     * Application context used to reach the ConnectivityManager. Set by init(Context).
     */
    private static Context context;

    private NetworkUtils() {
    }

    /**
     * Keep the application context for later checks.
     * @param newContext Any context of this app.
     */
    public static void init(Context newContext) {
        // Only the application context is kept, so an Activity passed in is not held after its own
        // life ends.
        context = newContext.getApplicationContext();
    }

    /**
     * Check if a network connection is available.
     * @return true if the active network is connected, otherwise false.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as unavailable, and so does a network that
        // exists but is not connected.
        return (info != null) && info.isConnected();
    }
}
