package com.cocos.game;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private void showNotification(String title, String body, String deeplink) {
        Log.d("MyFirebaseMessagingService",
            "Notification Title: " + title + ", Body: " + body + ", Deeplink: " + deeplink);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent resultIntent = new Intent(this, AppActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (deeplink != null) {
            resultIntent.putExtra("deeplink", deeplink);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent. A newer deeplink replaces the extra on older ones still shown.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // On Android 8+ this is shown only if a channel with this id has been created.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_high")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(resultPendingIntent);

        // The id comes from the clock, so each message adds a notification. Two within the same
        // millisecond share an id and replace each other.
        notificationManager.notify((int) System.currentTimeMillis(), builder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // 纯数据消息没有通知内容，不显示通知
        if (remoteMessage.getNotification() == null) {
            return;
        }
        String deeplink = null;
        if (remoteMessage.getData() != null) {
            deeplink = remoteMessage.getData().get("deeplink");
        }
        showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), deeplink);
    }
}
