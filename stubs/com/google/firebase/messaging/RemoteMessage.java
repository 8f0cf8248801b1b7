/*
 * Every String extra ends up in getData, while FCM leaves out its own reserved keys, and
 * Notification carries only a title and a body.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for FCM's RemoteMessage, made from a delivered message intent's extras: the Bundle extra
 * "notification" (with "title" and "body") is the notification payload, the String extras are the
 * data.
 */
public class RemoteMessage {
    private final Notification notification;
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        Bundle payload = extras.getBundle("notification");
        notification = payload == null ? null : new Notification(payload.getString("title"), payload.getString("body"));
        for (String key : extras.keySet()) {
            if (extras.get(key) instanceof String) {
                data.put(key, extras.getString(key));
            }
        }
    }

    public Notification getNotification() {
        return notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
