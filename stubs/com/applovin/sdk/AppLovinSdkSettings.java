// Stand-in for the AppLovin SDK's settings.
package com.applovin.sdk;

import android.util.Log;

public class AppLovinSdkSettings {
    public void setExtraParameter(String key, String value) {
        Log.d(AppLovinSdk.TAG, "setExtraParameter " + key + "=" + value);
    }
}
