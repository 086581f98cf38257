package com.garvevik.toiletflushing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Receives connectivity changes and keeps whether a network is available, for the cache's
 * downloads. Until a change is received the network counts as available.
 */
public class NetworkChecker extends BroadcastReceiver {
    /**
     * Volatile because it is written on the main thread and may be read from others.
     */
    private static volatile boolean networkAvailable = true;

    public static boolean isNetworkAvailable() {
        return networkAvailable;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // A broadcast without EXTRA_NO_CONNECTIVITY counts as connected; only an explicit true
            // marks the network unavailable.
            networkAvailable = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        }
    }
}
