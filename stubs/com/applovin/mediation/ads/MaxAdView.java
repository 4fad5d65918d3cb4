// Stand-in for the AppLovin MAX SDK's banner view: each load fills it (unless the ad unit id is
// empty) and reports the impression's revenue, on the main thread.
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private String placement;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    /**
     * Unlike the SDK, which fetches over the network and auto-refreshes, each call here always
     * fills, or fails with No Fill for an empty id.
     */
    public void loadAd() {
        Log.d(FullscreenAd.TAG, "BANNER loadAd " + adUnitId + " at " + placement);
        MaxAd ad = new MaxAd(adUnitId, MaxAdFormat.BANNER, placement);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId.isEmpty()) {
                listener.onAdLoadFailed(adUnitId, new MaxError(204, "No Fill"));
            } else {
                listener.onAdLoaded(ad);
                revenueListener.onAdRevenuePaid(ad);
            }
        });
    }
}
