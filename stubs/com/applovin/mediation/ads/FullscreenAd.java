// Stand-in helper for the AppLovin MAX SDK: the load and show cycle its full-screen ads share,
// answered like an ad server with fill. An ad loads unless its ad unit id is empty (no fill); it is
// ready from load to show; showing it reports displayed, revenue paid, then hidden. Callbacks
// arrive on the main thread.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

abstract class FullscreenAd {
    static final String TAG = "AppLovinMax";
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final MaxAdFormat format;
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean ready;

    FullscreenAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        Log.d(TAG, format.getLabel() + " loadAd " + adUnitId);
        main.post(() -> {
            if (adUnitId.isEmpty()) {
                listener.onAdLoadFailed(adUnitId, new MaxError(204, "No Fill"));
            } else {
                ready = true;
                listener.onAdLoaded(new MaxAd(adUnitId, format, null));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd(String placement) {
        Log.d(TAG, format.getLabel() + " showAd " + adUnitId + " at " + placement);
        ready = false;
        MaxAd ad = new MaxAd(adUnitId, format, placement);
        main.post(() -> {
            listener.onAdDisplayed(ad);
            revenueListener.onAdRevenuePaid(ad);
            played(ad);
            listener.onAdHidden(ad);
        });
    }

    /** What happens between display and hide; a rewarded ad plays its video here. */
    void played(MaxAd ad) {
    }
}
