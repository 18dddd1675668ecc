/*
 * Turns each incoming push that carries a notification payload into a system notification that
 * opens AppActivity. An optional "deeplink" data value travels along as an intent extra.
 * onMessageReceived filters the message and pulls out the title, body and deeplink.
 * showNotification then builds the intent, its PendingIntent and the notification on channel
 * "channel_high", creating that channel first. The static channel method is also callable from
 * elsewhere in the package.
 */
package com.cocos.game;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Creates the high-importance channel "channel_high" that pushes are posted on. Creating it
     * again changes nothing.
     */
    static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channel_high", "Notifications", NotificationManager.IMPORTANCE_HIGH);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    private void showNotification(String title, String body, String deeplink) {
        Log.d("MyFirebaseMessagingService",
            "Notification Title: " + title + ", Body: " + body + ", Deeplink: " + deeplink);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent resultIntent = new Intent(this, AppActivity.class);
        // CLEAR_TOP brings an AppActivity already in the task to the front and closes the
        // activities above it, instead of stacking a second copy.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (deeplink != null) {
            resultIntent.putExtra("deeplink", deeplink);
        }
        // The cast keeps only the low 32 bits of the clock, so the id may be negative. Two pushes
        // 5 ms apart still get ids that differ by 5.
        int id = (int) System.currentTimeMillis();
        // The id is also the request code, so each notification keeps a PendingIntent, and a
        // deeplink, of its own.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, id, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Done on every post, so the channel exists on API 26 and later even if nothing created it
        // at startup.
        createNotificationChannel(this);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_high")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(resultPendingIntent);

        // Posting with the same id as the request code keeps each push as its own notification
        // rather than replacing the last one.
        notificationManager.notify(id, builder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // 纯数据消息没有通知内容，不显示通知
        if (remoteMessage.getNotification() == null) {
            return;
        }
        String deeplink = null;
        // A missing "deeplink" key leaves deeplink null, so no extra is put on the intent.
        if (remoteMessage.getData() != null) {
            deeplink = remoteMessage.getData().get("deeplink");
        }
        // Title and body are passed as they come and may be null.
        showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), deeplink);
    }
}
