/*
 * Receives Firebase Cloud Messaging events for the app. Each incoming message is handed to
 * CleverTap's FCM handler to build a notification. Its data map is also logged to Firebase
 * Analytics as a tp_push_received event, and messages CleverTap rejects are reported through
 * TPNEnvironment.logException. On a new token, the service fetches the Firebase Installations ID
 * asynchronously and passes that ID to the base class's onNewToken.
 */
package plugin.firebase_messaging;

import android.os.Bundle;
import android.util.Log;

import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.clevertap.android.sdk.pushnotification.fcm.CTFcmMessageHandler;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MessageListenerService extends FirebaseMessagingService
{
    private static final String TAG = "MessageListenerService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        super.onMessageReceived(remoteMessage);

        Log.d("MessageListenerService", "Got Message: " + remoteMessage);
        Log.d("MessageListenerService", "Got Message Data: " + remoteMessage.getData());
        Log.d("MessageListenerService", "Got Message Notification: " + remoteMessage.getNotification());

        // The analytics event below is logged whether or not CleverTap accepted the message; this
        // result only decides the error report.
        boolean isValidRemoteMessage = new CTFcmMessageHandler().createNotification(getApplicationContext(), remoteMessage);

        Bundle bundle = new Bundle();
        // Each data entry becomes a string parameter of the analytics event, with keys and values
        // passed through unchanged.
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet())
        {
            bundle.putString(entry.getKey(), entry.getValue());
        }

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.logEvent("tp_push_received", bundle);

        if(!isValidRemoteMessage) {
            TPNEnvironment.logException(new Exception("Invalid remoteMessage for Push Notification. Got: " + remoteMessage.getData()));
        }
    }

    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);
        // The base class first receives the FCM token, then, if the lookup succeeds, a second call
        // with the installation ID.
        registerValidSenderIDToken();
    }

    /**
     * Lets the anonymous listener below reach the base onNewToken, which super inside that
     * listener class would not refer to.
     */
    private void superOnNewToken(String token)
    {
        super.onNewToken(token);
    }

    private void registerValidSenderIDToken()
    {
        FirebaseInstallations.getInstance().getId().addOnCompleteListener(new OnCompleteListener<String>()
        {
            @Override
            public void onComplete(Task<String> task)
            {
                try
                {
                    if (!task.isSuccessful())
                    {
                        Log.w(TAG, "getInstallationsId failed", task.getException());
                        return;
                    }

                    String token = task.getResult();
                    Log.d(TAG, "Installations ID: " + token);

                    // Any exception from getResult or this call is swallowed by the catch, so a
                    // failure leaves only the earlier FCM-token call.
                    superOnNewToken(token);
                }
                catch (Exception e)
                {
                    // Do nothing
                }
            }
        });
    }

}
