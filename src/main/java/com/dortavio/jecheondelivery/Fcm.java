/*
 * Receives Firebase messages and takes the title and body from the notification payload or, if
 * there is none, from the data payload. It then posts a system notification that opens
 * MainActivity with the data's pushUrl as an extra. On API 26 and above it first creates a
 * high-importance channel; below that it uses the pre-channel builder with high priority. Title
 * and body are URL-decoded as UTF-8, and every message uses notification id 1, so a new one
 * replaces the one before.
 */
package com.dortavio.jecheondelivery;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URLDecoder;

public class Fcm extends FirebaseMessagingService {
    // 파이어베이스 푸시 알림
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String title;
        String body;
        String pushUrl;
        if (remoteMessage.getNotification() != null) {
            body = remoteMessage.getNotification().getBody();
            title = remoteMessage.getNotification().getTitle();
        } else if (remoteMessage.getData().size() > 0) { // 푸시메세지에 데이터가 담겨있을 경우 핸들링
            body = remoteMessage.getData().get("body");
            title = remoteMessage.getData().get("title");
        } else {
            // A message with neither a notification nor data is dropped.
            return;
        }
        // pushUrl is read from data even when the title and body came from the notification
        // payload, and it is null when absent.
        pushUrl = remoteMessage.getData().get("pushUrl");
        sendNotification(body, title, pushUrl);
    }
    // 푸시 알림 표시 (pushUrl은 MainActivity로 전달)
    public final void sendNotification(String body, String title, String pushUrl) {
        Intent notificationIntent;
        PendingIntent contentIntent;
        int builderVer= Build.VERSION.SDK_INT;
        // 안드로이드 버전별 푸시 메시지를 노출 위한 PendingIntent를 만드는데 다른 방식으로 함
        if (builderVer> 25){
            final String CHANNEL_ID = "Sharing_Channel";
            notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.putExtra("pushUrl", pushUrl);
            // CLEAR_TOP brings a running MainActivity to the top and closes activities above it,
            // instead of stacking another copy.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // pushUrl extra, so an older notification still on screen opens with the newest URL.
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
            NotificationManager notifiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence name = "Sharing_Noti";
            String description = "Sharing";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            android.app.NotificationChannel channel;
            channel = new android.app.NotificationChannel(CHANNEL_ID,name,importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.enableVibration(true);
            // 알림 채널 생성
            notifiManager.createNotificationChannel(channel);

            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            try {
                Notification notification
                        = new Notification.Builder(this, CHANNEL_ID)
                        .setContentTitle(URLDecoder.decode(title, "UTF-8"))
                        .setContentText(URLDecoder.decode(body, "UTF-8"))
                        .setSmallIcon(R.mipmap.icon)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .build();
                manager.notify(1, notification);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        else{ // API 25 이하일 경우
            // This branch adds no CLEAR_TOP flag, unlike the newer one.
            notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.putExtra("pushUrl", pushUrl);
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);

            // Notification의 builder 생성
            Notification.Builder mBuilder = null;
            try {
                // The Context-only builder is the pre-channel constructor, and setDefaults(0)
                // turns off default sound, vibration and lights.
                mBuilder = new Notification.Builder(getApplicationContext())
                        .setSmallIcon(R.mipmap.icon)
                        .setDefaults(0)
                        .setContentTitle(URLDecoder.decode(title, "UTF-8"))
                        .setContentText(URLDecoder.decode(body, "UTF-8"))
                        .setAutoCancel(true)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setContentIntent(contentIntent);
            } catch (Exception e) {
                // As on newer versions, a notification that can't be decoded is skipped
                e.printStackTrace();
                return;
            }

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The same id 1 is used as on newer versions, so the latest message replaces the one
            // shown.
            mNotificationManager.notify(1, mBuilder.build());
        }

    }
}
