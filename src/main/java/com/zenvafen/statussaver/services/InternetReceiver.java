/*
 * Broadcast receiver that enqueues MediaListenerService whenever it is called while the device has
 * an active network, whatever the broadcast action.
 */
package com.zenvafen.statussaver.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class InternetReceiver extends BroadcastReceiver {
    public final String  tag = InternetReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, final Intent intent) {
        Log.i(tag, "InternetReceiver received by Client !");
        String action = intent.getAction();
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, and then nothing starts.
        // isConnectedOrConnecting also accepts a network that is still connecting, so the service
        // can start before any traffic flows.
        if(networkInfo != null && (networkInfo.isConnected() || networkInfo.isConnectedOrConnecting()))
        {
            Intent serviceIntent = new Intent(context, MediaListenerService.class);
            serviceIntent.setAction(InternetReceiver.class.getSimpleName());
            MediaListenerService.startService(context,new Intent());
        }
    }
}
