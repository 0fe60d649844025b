/*
 * Broadcast receiver that enqueues MediaListenerService once the device reports boot completed, so
 * the status folder is watched again after a restart.
 */
package com.zenvafen.statussaver.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

   public final String  tag = BootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(tag, "BOOT Complete received by Client !");

        // The action is compared ignoring case. Any other broadcast is only logged.
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED))
        {
            Intent serviceIntent = new Intent(context, MediaListenerService.class);
            serviceIntent.setAction(BootReceiver.class.getSimpleName());
            MediaListenerService.startService(context,new Intent());
        }
    }
}
