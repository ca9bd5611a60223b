/*
 * Turns each connectivity broadcast it receives into a NetworkStatusChangedEvent posted on the
 * default EventBus, carrying whether an active network is connected or connecting. The static
 * check can also be called directly by other code.
 */
package ru.weltarel.wolfy.tv.androidstb.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ru.weltarel.wolfy.tv.androidstb.util.events.NetworkStatusChangedEvent;

public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Check, if network is connected
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        // Reports false when the connectivity service is unavailable or there is no active
        // network, so a missing service reads as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean connected = isNetworkConnected(context);
        // Notify about the network status change
        EventBusHelper.post(new NetworkStatusChangedEvent(connected));
    }
}
