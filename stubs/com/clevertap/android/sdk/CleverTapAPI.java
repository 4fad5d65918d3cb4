// Stand-in for CleverTap, an engagement service: keeps the credentials, one default instance with
// the user's profile, the events (charged events as "Charged") and the in-app listeners it got,
// logging each; notification channels are created for real.
package com.clevertap.android.sdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CleverTapAPI {
    private static final String TAG = "CleverTapAPI";
    private static String accountId;
    private static String accountToken;
    private static CleverTapAPI defaultInstance;

    /**
     * The SDK has no such public fields; here profile and events hold what would be sent.
     */
    public final Map<String, Object> profile = new HashMap<>();
    /** Each event as {name, properties} or {"Charged", details, items}. */
    public final List<Object[]> events = new ArrayList<>();
    public InAppNotificationListener inAppNotificationListener;
    public InAppNotificationButtonListener inAppNotificationButtonListener;

    public static void changeCredentials(String accountId, String token) {
        Log.d(TAG, "changeCredentials " + accountId);
        CleverTapAPI.accountId = accountId;
        CleverTapAPI.accountToken = token;
    }

    /**
     * Unlike the SDK, which answers null without an account id, this always makes an instance.
     */
    public static synchronized CleverTapAPI getDefaultInstance(Context context) {
        if (defaultInstance == null) {
            Log.d(TAG, "default instance for account " + accountId + (accountToken == null ? " without" : " with") + " a token");
            defaultInstance = new CleverTapAPI();
        }
        return defaultInstance;
    }

    public static void createNotificationChannel(Context context, String channelId, CharSequence channelName,
                                                 String channelDescription, int importance, boolean showBadge) {
        Log.d(TAG, "createNotificationChannel " + channelId);
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setDescription(channelDescription);
        channel.setShowBadge(showBadge);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    public void pushProfile(Map<String, Object> profile) {
        Log.d(TAG, "pushProfile " + profile);
        this.profile.putAll(profile);
    }

    public void pushEvent(String eventName, Map<String, Object> eventActions) {
        Log.d(TAG, "pushEvent " + eventName + " " + eventActions);
        events.add(new Object[]{eventName, eventActions});
    }

    public void pushChargedEvent(HashMap<String, Object> chargeDetails, ArrayList<HashMap<String, Object>> items) {
        Log.d(TAG, "pushChargedEvent " + chargeDetails + " " + items);
        events.add(new Object[]{"Charged", chargeDetails, items});
    }

    /**
     * Stored but never called here, where no in-app message shows.
     */
    public void setInAppNotificationListener(InAppNotificationListener listener) {
        Log.d(TAG, "setInAppNotificationListener " + listener);
        inAppNotificationListener = listener;
    }

    public void setInAppNotificationButtonListener(InAppNotificationButtonListener listener) {
        Log.d(TAG, "setInAppNotificationButtonListener " + listener);
        inAppNotificationButtonListener = listener;
    }
}
