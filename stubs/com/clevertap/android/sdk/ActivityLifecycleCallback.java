// Stand-in for CleverTap: register hooks the service to the app's activities; here it logs the call.
package com.clevertap.android.sdk;

import android.app.Application;
import android.util.Log;

public class ActivityLifecycleCallback {
    public static void register(Application application) {
        Log.d("CleverTapAPI", "ActivityLifecycleCallback.register " + application);
    }
}
