/*
 * Reports whether the device's active network suits auto-update: isNetworkAvailable accepts a
 * cellular or Wi-Fi transport, and isWifiAvailable accepts only Wi-Fi. Both return false whenever
 * the connectivity service, the active network or its capabilities are null.
 */
package com.samsung.android.alive.service.autoupdate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

/**
 * Utilities for Network connectivity
 */
public class NetworkUtils {
    private static final String TAG = "NetworkUtils";

    /**
     * Used for the any-network option. An active network that reports only other transports, such
     * as Ethernet, returns false.
     */
    public static boolean isNetworkAvailable(Context context) {
        Log.i(TAG, "isNetworkAvailable");

        boolean isConnected = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            Network network = cm.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);

                if (networkCapabilities != null) {
                    // Checks only the transport type, not whether the network is validated or has
                    // internet capability.
                    isConnected =
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                }
            }
        }
        return isConnected;
    }

    /**
     * Used for the Wi-Fi-only option. A connection over mobile data alone returns false, so the
     * worker retries later.
     */
    public static boolean isWifiAvailable(Context context) {
        Log.i(TAG, "isWifiAvailable");

        boolean isConnected = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            Network network = cm.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);

                if (networkCapabilities != null) {
                    isConnected =
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                }
            }
        }
        return isConnected;
    }
}
