/*
 * Auto-init starts false here, while FCM starts it on unless the manifest turns it off, and
 * setting it fetches no token.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Stand-in for Firebase Cloud Messaging, which can't be reached from here: keeps the auto-init flag
 * and hands out the instance token that FirebaseInstanceId makes on this device.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private volatile boolean autoInitEnabled;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public boolean isAutoInitEnabled() {
        return autoInitEnabled;
    }

    public void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }

    public Task<String> getToken() {
        return FirebaseInstanceId.getInstance().getInstanceId().continueWith(task -> task.getResult().getToken());
    }
}
