/*
 * Feeds push messages to the Fcm service the way Firebase delivers them, then checks the
 * notification it posts: the decoded title and text, the channel, the icon and the page its tap
 * opens. It also checks the messages that must post nothing.
 */
package com.dortavio.jecheondelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

public class FcmTest extends AppTest {
    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Delivers a message to Fcm as FCM does, with the notification payload when title is given. */
    static void deliver(String title, String body, Bundle data) {
        // The data bundle becomes the message's extras; a title, when present, adds a nested
        // notification bundle holding title and body.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(data);
        if (title != null) {
            Bundle notification = new Bundle();
            notification.putString("title", title);
            notification.putString("body", body);
            message.putExtra("notification", notification);
        }
        // A fresh service instance handles each message, with flags 0 and start id 1.
        Robolectric.buildService(Fcm.class, message).create().startCommand(0, 1);
    }

    @Test
    public void aPushMessageBecomesANotificationThatOpensItsPage() {
        Bundle data = new Bundle();
        data.putString("pushUrl", "https://www.food-order.example/order.user?no=12");
        deliver("%EC%A3%BC%EB%AC%B8+%EC%99%84%EB%A3%8C", "%EB%B0%B0%EB%8B%AC%EC%9D%B4+%EC%8B%9C%EC%9E%91%EB%90%90%EC%8A%B5%EB%8B%88%EB%8B%A4", data);
        // Both tests find the posted notification under id 1.
        Notification notification = notifications().getNotification(1);
        assertEquals("주문 완료", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("배달이 시작됐습니다", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Sharing_Channel", notification.getChannelId());
        assertEquals(R.mipmap.icon, notification.getSmallIcon().getResId());
        // The tap intent is read out of the PendingIntent and used to launch MainActivity as the
        // notification would.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class).setup();
        // A second instance is created while the first still lives, then the first is destroyed;
        // the static web view must still carry the newer instance's chrome client and its pushUrl
        // page.
        Robolectric.buildActivity(MainActivity.class, open).setup();
        shown.destroy();
        assertNotNull(shadowOf(MainActivity.mainWebView).getWebChromeClient());
        assertEquals("https://www.food-order.example/order.user?no=12", shadowOf(MainActivity.mainWebView).getLastLoadedUrl());
        // A pushUrl on another host is not followed, and the screen falls back to the login page.
        Robolectric.buildActivity(MainActivity.class, open.putExtra("pushUrl", "https://other.example/page")).setup();
        assertEquals("https://www.food-order.example/login.user", shadowOf(MainActivity.mainWebView).getLastLoadedUrl());
    }

    @Test
    public void dataMessagesNotifyTooButEmptyOrUndecodableOnesDoNot() {
        Bundle data = new Bundle();
        // An empty data message and one whose title fails to decode must post nothing.
        deliver(null, null, data);
        deliver("%E0%A4%A", "본문", data);
        data.putString("body", "%EC%BF%A0%ED%8F%B0");
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 25, before notification channels existed, and restored in finally
        // so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            deliver(null, null, data);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // None of the three messages above may have posted.
        assertTrue(notifications().getAllNotifications().isEmpty());
        // With a decodable title in the data, a data-only message is enough to notify, taking both
        // title and text from the data.
        data.putString("title", "%EC%95%8C%EB%A6%BC");
        deliver(null, null, data);
        assertEquals("알림", notifications().getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("쿠폰", notifications().getNotification(1).extras.getString(Notification.EXTRA_TEXT));
    }
}
