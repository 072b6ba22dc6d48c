package com.bellevan.exampl.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Network {

    /**
     * Returns null when the active network is connected, otherwise a text saying why not.
     */
    public static String isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null)
            return "No network connection available.";
        if (!info.isConnected())
            return "Not connected to " + info.getTypeName() + ".";
        return null;
    }
}
