// Stand-in for IronSource's mediation SDK: the integration check, which logs what it is asked.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

public class IntegrationHelper {
    public static void validateIntegration(Activity activity) {
        Log.d("IronSource", "validateIntegration " + activity.getPackageName());
    }
}
