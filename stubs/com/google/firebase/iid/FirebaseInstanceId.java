/*
 * The token is random bytes made here and kept only while the process lives, and each Task is
 * already complete, unlike Firebase, which gets the token from FCM.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Stand-in for Firebase Instance ID, as FCM can't be reached from here: the instance token is made
 * on this device, once per process, and handed out in real play-services Tasks.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    /** Set by a test to make token requests fail, as they do when FCM can't be reached. */
    public static Exception unavailable;
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        if (unavailable != null) {
            return Tasks.forException(unavailable);
        }
        String token = token();
        return Tasks.forResult(() -> token);
    }

    private synchronized String token() {
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }
        return token;
    }
}
