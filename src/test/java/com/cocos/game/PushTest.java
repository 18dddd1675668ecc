/*
 * Feeds three RemoteMessages to the messaging service and checks the notifications it posts. A
 * data-only push shows nothing, and each push with a title shows its own high-importance
 * notification whose tap intent opens AppActivity with that push's deeplink.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * A null title builds a data-only message; with a title, the notification keys are filled in
     * as well, and the deeplink is always a data entry.
     */
    private static RemoteMessage push(String title, String body, String deeplink) {
        Bundle bundle = new Bundle();
        if (title != null) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", title);
            bundle.putString("gcm.n.body", body);
        }
        bundle.putString("deeplink", deeplink);
        return new RemoteMessage(bundle);
    }

    @Test
    public void eachPushShowsItsOwnNotificationAndDeeplink() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(push(null, null, "game://ignored"));
        service.onMessageReceived(push("First", "one", "game://first"));
        // The test sleeps one millisecond between the titled pushes and then expects two
        // notifications, not one.
        SystemClock.sleep(1);
        service.onMessageReceived(push("Second", "two", "game://second"));

        NotificationManager manager = service.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("channel_high").getImportance());
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Only the two titled pushes count; the data-only one adds none.
        assertEquals(2, shown.size());
        String[][] expected = {{"First", "one", "game://first"}, {"Second", "two", "game://second"}};
        // No posting order is assumed: each expected push is looked up by its title among all
        // those shown.
        for (String[] want : expected) {
            boolean found = false;
            for (Notification notification : shown) {
                if (want[0].equals(shadowOf(notification).getContentTitle().toString())) {
                    found = true;
                    assertEquals("channel_high", notification.getChannelId());
                    assertEquals(want[1], shadowOf(notification).getContentText().toString());
                    // The intent saved inside the PendingIntent shows where a tap goes and which
                    // deeplink it carries.
                    Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
                    assertEquals(AppActivity.class.getName(), opened.getComponent().getClassName());
                    assertEquals(want[2], opened.getStringExtra("deeplink"));
                }
            }
            assertTrue(want[0], found);
        }
    }
}
