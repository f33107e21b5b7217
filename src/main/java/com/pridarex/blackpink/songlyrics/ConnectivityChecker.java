/*
 * Reports whether the device has a connected network by asking the system connectivity service,
 * through the context that AudioplayerApplication stores in its onCreate.
 */
package com.pridarex.blackpink.songlyrics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityChecker {
    /** True while the device has a connected network. */
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AudioplayerApplication.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as unavailable.
        return network != null && network.isConnected();
    }
}
