/*
 * Answers whether a network is connected and of which kind, both from ConnectivityManager's active
 * network. The instance check uses the Context it was built with, while the static string method
 * takes a Context on each call.
 */
package com.braratro.portallite.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the active network from ConnectivityManager.
 */
public class NetworkCheck {

    private Context context;

    public NetworkCheck(Context context) {
        this.context = context;
    }

    public boolean isConnectedToInternet() {
        NetworkInfo info = activeNetwork(context);
        // getActiveNetworkInfo returns null when there is no default network, and that counts as
        // not connected.
        return info != null && info.isConnected();
    }

    /**
     * "Wifi enabled", "Mobile data enabled" or "Not connected to Internet".
     */
    public static String getConnectivityStatusString(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A connected network of any type other than wifi or mobile, such as TYPE_ETHERNET, also
        // falls through to the last string.
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "Wifi enabled";
            }
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return "Mobile data enabled";
            }
        }
        return "Not connected to Internet";
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
