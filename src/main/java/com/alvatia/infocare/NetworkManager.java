/*
 * Wraps ConnectivityManager. isOnline reads the active network on each call. start registers this
 * receiver for connectivity broadcasts, and each one makes onReceive pass the fresh online state
 * to the handler. stop unregisters it, so it must follow a start on the same context;
 * unregistering a receiver that is not registered throws.
 */
package com.alvatia.infocare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online, and between start() and stop() reports each connectivity
 * change to its NetworkHandler.
 */
public class NetworkManager extends BroadcastReceiver {

    public interface NetworkHandler {
        void onNetworkUpdate(boolean isOnline);
    }

    private Context context;
    private NetworkHandler handler;
    private ConnectivityManager connectivityManager;

    public NetworkManager(Context context, NetworkHandler handler) {
        this.context = context;
        this.handler = handler;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isOnline() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as online; with no active network the result
        // is false.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public void start() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(this, filter);
    }

    public void stop() {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null handler is allowed; broadcasts then have no effect.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) && handler != null) {
            handler.onNetworkUpdate(isOnline());
        }
    }
}
