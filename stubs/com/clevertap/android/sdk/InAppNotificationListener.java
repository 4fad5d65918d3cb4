// Stand-in for CleverTap: told before and as an in-app message shows, and when it is dismissed.
package com.clevertap.android.sdk;

import com.clevertap.android.sdk.inapp.CTInAppNotification;

import java.util.Map;

public interface InAppNotificationListener {
    boolean beforeShow(Map<String, Object> extras);

    void onShow(CTInAppNotification notification);

    void onDismissed(Map<String, Object> extras, Map<String, Object> actionExtras);
}
