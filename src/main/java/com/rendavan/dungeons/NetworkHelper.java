/*
 * Registers an Android network callback that passes a fixed event id to
 * AppHelper.serviceHost.handleResultCode whenever a matching network becomes available. The
 * callback is returned as an Object for the caller to keep and hand back to
 * unregisterAvailabilityCallback.
 */
package com.rendavan.dungeons;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;

abstract class NetworkHelper{
    static Object registerAvailabilityCallback(final Context context, final int event){
        // capabilities 12 and 16: internet access, validated connection
        final NetworkRequest request = new NetworkRequest.Builder().addCapability(12).addCapability(16).build();
        final AvailabilityCallback callback = new AvailabilityCallback(event);
        ((ConnectivityManager)context.getSystemService("connectivity")).registerNetworkCallback(request, callback);
        return callback;
    }
    
    /**
     * A null handle is ignored; any other object must be the AvailabilityCallback returned by
     * registration, or the cast throws.
     */
    static void unregisterAvailabilityCallback(final Context context, final Object callback){
        final AvailabilityCallback availability = (AvailabilityCallback)callback;
        if(availability != null){
            ((ConnectivityManager)context.getSystemService("connectivity")).unregisterNetworkCallback(availability);
        }
    }
    
    static class AvailabilityCallback extends ConnectivityManager.NetworkCallback{
        final int eventId;
        
        AvailabilityCallback(final int event){
            this.eventId = event;
        }
        
        @Override
        public void onAvailable(final Network network){
            AppHelper.serviceHost.handleResultCode(this.eventId);
        }
    }
}
