// Stand-in for IronSource's mediation SDK (entry point): an ad server with fill. Nothing loads for an
// empty app key. After init the rewarded video loads on its own; an interstitial loads when asked;
// showing an ad plays it through (a rewarded video earns its reward before it closes) and the next
// rewarded video loads. Callbacks arrive on the main thread.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.Arrays;
import java.util.List;

public class IronSource {
    public enum AD_UNIT { INTERSTITIAL, REWARDED_VIDEO }

    private static final String TAG = "IronSource";
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static RewardedVideoListener rewardedListener;
    private static InterstitialListener interstitialListener;
    private static List<AD_UNIT> units = Arrays.asList();
    private static boolean rewardedAvailable;
    private static boolean interstitialReady;

    public static void setConsent(boolean consent) {
        // Only logged here; IronSource passes the consent on to its mediated ad networks.
        Log.d(TAG, "setConsent " + consent);
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedListener = listener;
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setUserId(String userId) {
        Log.d(TAG, "setUserId " + userId);
    }

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        Log.d(TAG, "init appKey=" + appKey + " units=" + Arrays.toString(adUnits));
        units = appKey != null && !appKey.isEmpty() ? Arrays.asList(adUnits) : Arrays.asList();
        interstitialReady = false;
        setRewardedAvailable(units.contains(AD_UNIT.REWARDED_VIDEO));
    }

    private static void setRewardedAvailable(boolean available) {
        rewardedAvailable = available;
        RewardedVideoListener listener = rewardedListener;
        main.post(() -> listener.onRewardedVideoAvailabilityChanged(available));
    }

    public static boolean isRewardedVideoAvailable() {
        return rewardedAvailable;
    }

    public static void showRewardedVideo() {
        Log.d(TAG, "showRewardedVideo");
        RewardedVideoListener listener = rewardedListener;
        if (!rewardedAvailable) {
            main.post(() -> listener.onRewardedVideoAdShowFailed(new IronSourceError(509, "no ads to show")));
            return;
        }
        // No click callback is ever made by this stub, while IronSource calls
        // onRewardedVideoAdClicked when the user taps the ad.
        main.post(listener::onRewardedVideoAdOpened);
        setRewardedAvailable(false);
        main.post(listener::onRewardedVideoAdStarted);
        main.post(listener::onRewardedVideoAdEnded);
        // The reward comes before the close every time here; in IronSource it may arrive after
        // onRewardedVideoAdClosed.
        main.post(() -> listener.onRewardedVideoAdRewarded(new Placement("DefaultRewardedVideo", "Virtual Item", 1)));
        main.post(listener::onRewardedVideoAdClosed);
        setRewardedAvailable(true);
    }

    public static void loadInterstitial() {
        Log.d(TAG, "loadInterstitial");
        InterstitialListener listener = interstitialListener;
        interstitialReady = units.contains(AD_UNIT.INTERSTITIAL);
        if (interstitialReady) {
            main.post(listener::onInterstitialAdReady);
        } else {
            main.post(() -> listener.onInterstitialAdLoadFailed(new IronSourceError(520, "no fill")));
        }
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    public static void showInterstitial(String placementName) {
        Log.d(TAG, "showInterstitial " + placementName);
        InterstitialListener listener = interstitialListener;
        if (!interstitialReady) {
            main.post(() -> listener.onInterstitialAdShowFailed(new IronSourceError(509, "no ads to show")));
            return;
        }
        interstitialReady = false;
        main.post(listener::onInterstitialAdOpened);
        main.post(listener::onInterstitialAdShowSucceeded);
        main.post(listener::onInterstitialAdClosed);
    }

    public static void onResume(Activity activity) {
        // Only logged here, and onPause likewise; IronSource passes the activity's resume and
        // pause on to the mediated networks.
        Log.d(TAG, "onResume");
    }

    public static void onPause(Activity activity) {
        Log.d(TAG, "onPause");
    }
}
