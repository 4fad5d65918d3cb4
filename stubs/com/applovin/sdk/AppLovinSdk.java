// Stand-in for the AppLovin SDK's entry point: one instance per process; initializeSdk completes on
// the main thread, and the configuration answers the device's country.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLovinSdk {
    static final String TAG = "AppLovinSdk";
    private static AppLovinSdk instance;
    private final Context context;
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private boolean initialized;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private AppLovinSdk(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk(context);
        }
        return instance;
    }

    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        Log.d(TAG, "initializeSdk");
        AppLovinSdk sdk = getInstance(context);
        new Handler(Looper.getMainLooper()).post(() -> {
            sdk.initialized = true;
            listener.onSdkInitialized(sdk.getConfiguration());
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setMediationProvider(String provider) {
        Log.d(TAG, "setMediationProvider " + provider);
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public AppLovinSdkConfiguration getConfiguration() {
        // The device's first locale gives the country here; the SDK gets it from its servers.
        return new AppLovinSdkConfiguration(context.getResources().getConfiguration().getLocales().get(0).getCountry());
    }

    /**
     * Only logs; the SDK shows its debugger screen.
     */
    public void showMediationDebugger() {
        Log.d(TAG, "showMediationDebugger");
    }
}
