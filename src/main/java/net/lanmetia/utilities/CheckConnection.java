/*
 * Asks ConnectivityManager for the active network and answers true only when one exists and is
 * connected.
 */
package net.lanmetia.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is currently connected.
 */
public class CheckConnection {

    public CheckConnection() {
    }

    public boolean checkNow(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service is treated as offline.
        if (cm == null) {
            return false;
        }
        // There is no active network when info is null.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
