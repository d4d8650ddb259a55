/*
 * Asks the system connectivity service, through the application context from AudioPlayerApp, for
 * the active network and reports true only when one exists and is connected, so no active network
 * counts as offline.
 */
package com.TelriRia.Baniissa;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {

    /**
     * @return whether the system reports a connected network
     */
    static boolean isConnected() {
        final ConnectivityManager cm = (ConnectivityManager) AudioPlayerApp.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }
}
