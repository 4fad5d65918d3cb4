// Stand-in for Firebase Cloud Messaging's service: messages and new tokens reach its subclass's
// overrides; the base handling logs them.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class FirebaseMessagingService extends Service {
    private static final String TAG = "FirebaseMessagingService";

    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "onMessageReceived: " + message.getData());
    }

    public void onNewToken(String token) {
        Log.d(TAG, "onNewToken: " + token);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
