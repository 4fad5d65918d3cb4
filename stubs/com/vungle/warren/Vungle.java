// Stand-in for Vungle's ad SDK (entry point): an ad server with fill. init fails for an empty app id;
// a placement loads unless its id is empty; playing an ad plays it through (completed), after which
// the SDK caches the placement's next ad on its own and reports it as an auto-cached ad.
// Callbacks arrive on the main thread.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class Vungle {
    public enum Consent { OPTED_IN, OPTED_OUT }

    private static final String TAG = "Vungle";
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Set<String> loaded = new HashSet<>();
    private static InitCallback initCallback;

    public static void init(String appId, Context context, InitCallback callback) {
        Log.d(TAG, "init appId=" + appId);
        initCallback = appId != null && !appId.isEmpty() ? callback : null;
        if (initCallback == null) {
            main.post(() -> callback.onError(new IllegalArgumentException("empty app id")));
        } else {
            main.post(callback::onSuccess);
        }
    }

    public static boolean isInitialized() {
        return initCallback != null;
    }

    public static void updateConsentStatus(Consent consent, String version) {
        Log.d(TAG, "updateConsentStatus " + consent + " " + version);
    }

    public static void loadAd(String placementId, LoadAdCallback callback) {
        Log.d(TAG, "loadAd " + placementId);
        if (!isInitialized() || placementId == null || placementId.isEmpty()) {
            main.post(() -> callback.onError(placementId, new IllegalStateException("no fill")));
            return;
        }
        loaded.add(placementId);
        main.post(() -> callback.onAdLoad(placementId));
    }

    public static boolean canPlayAd(String placementId) {
        return loaded.contains(placementId);
    }

    public static void playAd(String placementId, AdConfig config, PlayAdCallback callback) {
        Log.d(TAG, "playAd " + placementId);
        if (!loaded.remove(placementId)) {
            main.post(() -> callback.onError(placementId, new IllegalStateException("no ad")));
            return;
        }
        main.post(() -> callback.onAdStart(placementId));
        main.post(() -> callback.onAdEnd(placementId, true, false));
        InitCallback autoCache = initCallback;
        loaded.add(placementId);
        main.post(() -> autoCache.onAutoCacheAdAvailable(placementId));
    }
}
