/*
 * Feeds MyFirebaseMessagingService two RemoteMessages built from bundles and inspects the
 * NotificationManager shadow. A data-only message must post nothing. A message carrying a
 * notification title and body must post exactly one notification that repeats them and whose
 * content PendingIntent opens MainActivity.
 */
package com.zenvafen.statussaver.firebase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.zenvafen.statussaver.AppTest;
import com.zenvafen.statussaver.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class MyFirebaseMessagingServiceTest extends AppTest {

    @Test
    public void pushMessageBecomesANotificationThatOpensMainActivity() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Bundle data = new Bundle();
        data.putString("status", "new");
        // Only a data entry and no notification fields, so the notification count must stay 0.
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(0, shadowOf(manager).size());

        // This bundle carries notification fields, unlike the data-only one above.
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.notification.title", "New statuses");
        bundle.putString("gcm.notification.body", "Open the app to save them");

        service.onMessageReceived(new RemoteMessage(bundle));

        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("New statuses", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Open the app to save them", notification.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent inside the PendingIntent's shadow names the activity a tap on the
        // notification would open.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
