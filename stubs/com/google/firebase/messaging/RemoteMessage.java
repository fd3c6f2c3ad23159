// Stand-in for Firebase Cloud Messaging's RemoteMessage, read from the key/value bundle that FCM
// delivers: "from", "google.message_id", "google.sent_time", the notification part under
// "gcm.notification.", and the data message's own keys.
package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String NOTIFICATION_PREFIX = "gcm.notification.";
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public String getMessageId() {
        return bundle.getString("google.message_id");
    }

    /** The notification part, null when the message has none. */
    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            if (key.startsWith(NOTIFICATION_PREFIX)) {
                return new Notification(bundle);
            }
        }
        return null;
    }

    /** The sent time in milliseconds, 0 when unknown. */
    public long getSentTime() {
        String sentTime = bundle.getString("google.sent_time");
        return sentTime == null ? 0 : Long.parseLong(sentTime);
    }

    /** The data message's own keys and values. */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            if (!key.equals("from") && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                data.put(key, String.valueOf(bundle.get(key)));
            }
        }
        return data;
    }

    public static class Notification {
        private final Bundle bundle;

        Notification(Bundle bundle) {
            this.bundle = bundle;
        }

        public String getBody() {
            return bundle.getString(NOTIFICATION_PREFIX + "body");
        }

        public Uri getImageUrl() {
            String image = bundle.getString(NOTIFICATION_PREFIX + "image");
            return image == null ? null : Uri.parse(image);
        }

        public String getTitle() {
            return bundle.getString(NOTIFICATION_PREFIX + "title");
        }
    }
}
