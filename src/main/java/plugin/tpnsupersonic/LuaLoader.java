/*
 * Connects the IronSource SDK to the TPNAdNetwork interstitial and incentivized interfaces. init
 * applies consent, the two listeners and the user id, then starts both ad units. addWrappers
 * creates the two wrappers that the listener callbacks report to. Readiness checks and show calls
 * go straight to IronSource's global state, and results come back later through the listener
 * fields. hasReward is shared state: it is cleared before a rewarded show, set by the reward
 * callback, and read and cleared when the video closes.
 */
package plugin.tpnsupersonic;

import android.os.Bundle;
import android.util.Log;

import plugin.tpnads.IncentivizedWrapper;
import plugin.tpnads.InterstitialWrapper;
import plugin.tpnads.TPNAdNetwork;
import plugin.tpnads.TPNIncentivizedNetwork;
import plugin.tpnads.TPNInterstitialNetwork;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class LuaLoader extends TPNAdNetwork implements TPNInterstitialNetwork, TPNIncentivizedNetwork {
    private String mUserId;
    private String mAppKey;
    /**
     * Becomes true only in onRewardedVideoAdRewarded, and is reset before each show, on close and
     * on show failure, so a reward from one viewing is not reported for the next.
     */
    private boolean hasReward = false;
    private boolean hasUserConsent = false;
    private InterstitialWrapper interstitialWrapper;
    private IncentivizedWrapper incentivizedInterstitialWrapper;

    @Override
    protected void init(Bundle params) {
        mUserId = params.getString("userId");
        mAppKey = params.getString("appKey");
        // Bundle.getBoolean returns false for a missing key, so an absent flag sends no consent to
        // the SDK.
        hasUserConsent = params.getBoolean("hasUserConsent");
        Log.d("TPSupersonic", "userid: " + mUserId + " mAppKey: " + mAppKey);
        // Consent, both listeners and the user id are applied before IronSource.init, so the SDK
        // starts with all of them in place.
        IronSource.setConsent(hasUserConsent);
        IronSource.setRewardedVideoListener(mRewardedVideoListener);
        IronSource.setInterstitialListener(mInterstitialListener);
        IronSource.setUserId(mUserId);
        // The listener fields are instance initializers and are assigned during construction, so
        // they are non-null by the time init registers them.
        IronSource.init(TPNEnvironment.getActivity(), mAppKey, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO);
        IntegrationHelper.validateIntegration(TPNEnvironment.getActivity());
    }

    @Override
    protected void addWrappers() {
        // The wrappers are also kept in fields because the listener callbacks call them directly,
        // so addWrappers must have run before any SDK callback arrives.
        wrappers.add(interstitialWrapper = new InterstitialWrapper(this));
        wrappers.add(incentivizedInterstitialWrapper = new IncentivizedWrapper(this));
    }

    public boolean hasIncentivizedInterstitialReady() {
        Log.d("TPSupersonic", "hasIncentivizedInterstitialReady");
        // Availability is SDK-wide; no placement is checked.
        return IronSource.isRewardedVideoAvailable();
    }

    @Override
    public boolean hasInterstitialReady(String zoneId) {
        Log.d("TPSupersonic", "hasInterstitialReady");
        // zoneId is only logged here; readiness comes from the SDK's single interstitial state.
        return IronSource.isInterstitialReady();
    }

    @Override
    public void cacheIncentivized(String placementId) {

    }

    @Override
    public void cacheInterstitial(String zoneId) {
        // The load result arrives later as onInterstitialAdReady or onInterstitialAdLoadFailed,
        // which report true or false to the wrapper.
        IronSource.loadInterstitial();
    }

    @Override
    public void showIncentivized(String placementId, String customData) {
        if (hasIncentivizedInterstitialReady()) {
            Log.d("TPSupersonic", "showIncentivizedInterstitial");
            // Cleared before showing so that only a reward callback from this viewing can set it.
            hasReward = false;
            IronSource.showRewardedVideo();
        }
    }

    @Override
    public void showInterstitial(String zoneId, String customData) {
        if (hasInterstitialReady(zoneId)) {
            Log.d("TPSupersonic", "showInterstitial");
            // zoneId is passed to the SDK as the placement name for this show.
            IronSource.showInterstitial(zoneId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lifecycle events go to the base class first, then to the SDK with the current activity.
        IronSource.onResume(TPNEnvironment.getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        IronSource.onPause(TPNEnvironment.getActivity());
    }

    RewardedVideoListener mRewardedVideoListener = new RewardedVideoListener() {
        @Override
        public void onRewardedVideoAdOpened() {
            Log.d("Supersonic", "onRewardedVideoAdOpened");
        }

        @Override
        public void onRewardedVideoAdClosed() {
            // The wrapper receives the reward flag gathered during the viewing, with a null
            // placement because placements are not tracked. For example, rewarded then closed
            // gives notifyClosed(null, true), and the flag drops back to false.
            incentivizedInterstitialWrapper.notifyClosed(null, hasReward);
            hasReward = false;
            Log.d("Supersonic", "onRewardedVideoAdClosed");
        }

        @Override
        public void onRewardedVideoAvailabilityChanged(boolean available) {
            // Availability is pushed to the wrapper as the SDK reports it, not polled.
            incentivizedInterstitialWrapper.notifyAvailabilityChanged(null, available);
            Log.d("Supersonic", "onRewardedVideoAvailabilityChanged: " + available);
        }

        @Override
        public void onRewardedVideoAdStarted() {
            Log.d("Supersonic", "onRewardedVideoAdStarted");
        }

        @Override
        public void onRewardedVideoAdEnded() {
            Log.d("Supersonic", "onRewardedVideoAdEnded");
        }

        @Override
        public void onRewardedVideoAdRewarded(Placement placement) {
            // The only place the reward flag is set; onRewardedVideoAdClosed reads it afterwards.
            hasReward = true;
            Log.d("Supersonic", "onRewardedVideoAdRewarded: " + placement);
        }

        @Override
        public void onRewardedVideoAdShowFailed(IronSourceError error) {
            hasReward = false;
            // Clearing the flag first means a close that follows the failure reports no reward.
            incentivizedInterstitialWrapper.notifyFailed(null);
            Log.d("Supersonic", "onRewardedVideoAdShowFailed: " + error);
        }

        @Override
        public void onRewardedVideoAdClicked(Placement placement) {
            incentivizedInterstitialWrapper.notifyClicked(null);

            Log.d("Supersonic", "onRewardedVideoAdClicked: " + placement);
        }
    };
    //Interstitial
    InterstitialListener mInterstitialListener = new InterstitialListener() {
        @Override
        public void onInterstitialAdReady() {
            // Load success and failure both go through notifyInterstitialLoaded, as true or false.
            interstitialWrapper.notifyInterstitialLoaded(true);
        }

        @Override
        public void onInterstitialAdLoadFailed(IronSourceError error) {
            interstitialWrapper.notifyInterstitialLoaded(false);

            Log.d("Supersonic", "onInterstitialAdLoadFailed: " + error.toString());
        }

        @Override
        public void onInterstitialAdOpened() {
            Log.d("Supersonic", "onInterstitialAdOpened");
        }

        @Override
        public void onInterstitialAdClosed() {
            interstitialWrapper.notifyInterstitialClosed();

            Log.d("Supersonic", "onInterstitialAdClosed");
        }

        @Override
        public void onInterstitialAdShowSucceeded() {
            Log.d("Supersonic", "onInterstitialAdShowSucceeded");
        }

        @Override
        public void onInterstitialAdShowFailed(IronSourceError error) {
            // A failed show is reported as a close, so the wrapper sees the same end event as
            // after a normal dismissal.
            interstitialWrapper.notifyInterstitialClosed();
            Log.d("Supersonic", "onInterstitialAdShowFailed: " + error.toString());
        }

        @Override
        public void onInterstitialAdClicked() {
            interstitialWrapper.notifyClicked();
            Log.d("Supersonic", "onInterstitialAdClicked");
        }
    };
}
