// Stand-in for CleverTap: an in-app message as handed to InAppNotificationListener.onShow.
package com.clevertap.android.sdk.inapp;

public class CTInAppNotification {
}
