// Stand-in for Unity Ads' SDK (entry point): an ad server with fill. initialize fails for an empty
// game id; after it, every placement with a non-empty id is ready; showing an ad plays it through
// (COMPLETED), after which the placement's next ad is ready again. Callbacks arrive on the main thread.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UnityAds {
    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { INITIALIZE_FAILED, SHOW_ERROR }

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static IUnityAdsListener listener;

    public static void initialize(Activity activity, String gameId, IUnityAdsListener adsListener) {
        Log.d("UnityAds", "initialize gameId=" + gameId);
        listener = gameId != null && !gameId.isEmpty() ? adsListener : null;
        if (listener == null) {
            main.post(() -> adsListener.onUnityAdsError(UnityAdsError.INITIALIZE_FAILED, "empty game id"));
        }
    }

    public static boolean isReady(String placementId) {
        return listener != null && placementId != null && !placementId.isEmpty();
    }

    public static void show(Activity activity, String placementId) {
        Log.d("UnityAds", "show " + placementId);
        IUnityAdsListener shown = listener;
        if (!isReady(placementId)) {
            if (shown != null) main.post(() -> shown.onUnityAdsError(UnityAdsError.SHOW_ERROR, "not ready: " + placementId));
            return;
        }
        main.post(() -> shown.onUnityAdsStart(placementId));
        main.post(() -> shown.onUnityAdsFinish(placementId, FinishState.COMPLETED));
        main.post(() -> shown.onUnityAdsReady(placementId));
    }
}
