// Stand-in for CleverTap's push handler: a CleverTap payload (one with wzrk_pn) is shown as a
// notification, titled nt with text nm, on the channel wzrk_cid (or a fallback channel it creates),
// and answers true; any other message answers false.
package com.clevertap.android.sdk.pushnotification.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class CTFcmMessageHandler {
    private static final AtomicInteger lastId = new AtomicInteger();

    public boolean createNotification(Context context, RemoteMessage message) {
        Map<String, String> data = message.getData();
        Log.d("CTFcmMessageHandler", "createNotification " + data);
        if (!data.containsKey("wzrk_pn")) {
            return false;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        String channelId = data.containsKey("wzrk_cid") ? data.get("wzrk_cid") : "fcm_fallback_notification_channel";
        if (manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(new NotificationChannel(channelId, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(lastId.incrementAndGet(), new Notification.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(data.get("nt"))
                .setContentText(data.get("nm"))
                .setAutoCancel(true)
                .build());
        return true;
    }
}
