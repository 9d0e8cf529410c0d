package com.rendavan.dungeons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The token returned on registration is the receiver itself. The same object must be passed back
 * to unregister.
 */
abstract class ConnectivityHelper {

    /**
     * Creates a ConnectivityChangedReceiver, registers it with the system,
     * and returns it as a token for later unregistration.
     */
    static Object registerConnectivityReceiver(Context context, int callbackId) {
        ConnectivityChangedReceiver receiver = new ConnectivityChangedReceiver(callbackId);
        context.registerReceiver(receiver,
            new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        return receiver;
    }

    /**
     * Unregisters a previously registered ConnectivityChangedReceiver.
     */
    static void unregisterConnectivityReceiver(Context context, Object receiverObj) {
        // A token that did not come from registerConnectivityReceiver fails the cast with
        // ClassCastException.
        context.unregisterReceiver((ConnectivityChangedReceiver) receiverObj);
    }

    /**
     * BroadcastReceiver for CONNECTIVITY_CHANGE system broadcasts.
     *
     * When a network change is detected, checks if the device is actually
     * connected. If so, passes the callback id to the service host.
     */
    static class ConnectivityChangedReceiver extends BroadcastReceiver {

        final int callbackId;

        ConnectivityChangedReceiver(int callbackId) {
            this.callbackId = callbackId;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that carry no extras are ignored.
            if (intent != null && intent.getExtras() != null) {
                ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService("connectivity");
                if (cm != null) {
                    NetworkInfo info = cm.getActiveNetworkInfo();
                    // The callback fires on every qualifying broadcast while the active network is
                    // connected or connecting, not only when that state changes.
                    if (info != null && info.isConnectedOrConnecting()) {
                        AppHelper.serviceHost.handleResultCode(callbackId);
                    }
                }
            }
        }
    }
}
