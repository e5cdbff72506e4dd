/*
 * Returns true only when an application context is available, the connectivity service exists and
 * the active network reports itself connected. Each missing piece along the way gives false.
 */
package com.tellalio.android.argus.utils.reachability;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tellalio.android.argus.utils.ApplicationContextProvider;

/**
 * Tells whether the device has a connected network.
 */
public final class InternetReachabilityManager {

    private InternetReachabilityManager() {
    }

    public static boolean isOnline() {
        Context context = ApplicationContextProvider.getApplicationContext();
        // A null context gives a null manager, which is reported as offline.
        ConnectivityManager connectivityManager = context != null
                ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active.
        return networkInfo != null && networkInfo.isConnected();
    }
}
