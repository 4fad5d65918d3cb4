// Stand-in for the AppLovin SDK's privacy settings.
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Only logs; the SDK stores these and offers getters.
 */
public class AppLovinPrivacySettings {
    public static void setHasUserConsent(boolean value, Context context) {
        Log.d(AppLovinSdk.TAG, "setHasUserConsent " + value);
    }

    public static void setDoNotSell(boolean value, Context context) {
        Log.d(AppLovinSdk.TAG, "setDoNotSell " + value);
    }

    public static void setIsAgeRestrictedUser(boolean value, Context context) {
        Log.d(AppLovinSdk.TAG, "setIsAgeRestrictedUser " + value);
    }
}
