/*
 * Turns incoming Firebase push messages into local notifications. onMessageReceived logs the
 * sender and, for messages with a notification payload, passes that payload's title and body to
 * showNotification. showNotification builds an auto-cancelling notification with the default
 * sound, and tapping it opens MainActivity.
 */
package com.zenvafen.statussaver.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenvafen.statussaver.R;
import com.zenvafen.statussaver.activities.MainActivity;

/**
 * Shows each incoming push message that carries a notification payload as a notification that
 * opens MainActivity.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.e("Your Videos Channel", "From: " + remoteMessage.getFrom());
        // Only a notification payload is shown. getNotification() returns null for data-only
        // messages, which show nothing.
        if (remoteMessage.getNotification() != null) {
            Log.e("Your Videos Channel", "Notification Message Body: " + remoteMessage.getNotification().getBody());

            showNotification(remoteMessage.getNotification().getTitle(),remoteMessage.getNotification().getBody());
        }
    }


    private void showNotification(String title, String messageBody) {
        // FLAG_ACTIVITY_CLEAR_TOP closes any activities that sit above an existing MainActivity in
        // the task, so the tap brings MainActivity back to the top.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets this PendingIntent be sent only once, and the request code 0 is the
        // same for every message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification ID is fixed at 0, so each new message replaces the previous
        // notification instead of adding another.
        notificationManager.notify(0, notificationBuilder.build());
    }

}
