package plugin.tpnunityads;

import android.os.Bundle;
import androidx.annotation.NonNull;
import android.util.Log;

import plugin.tpnads.IncentivizedWrapper;
import plugin.tpnads.InterstitialWrapper;
import plugin.tpnads.TPNAdNetwork;
import plugin.tpnads.TPNIncentivizedNetwork;
import plugin.tpnads.TPNInterstitialNetwork;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;

import java.util.ArrayList;

/**
 * Unity Ads network for interstitial and incentivized ads.
 */
public class LuaLoader extends TPNAdNetwork implements TPNInterstitialNetwork, TPNIncentivizedNetwork {
	private InterstitialWrapper interstitialWrapper;
	private IncentivizedWrapper incentivizedWrapper;
	private ArrayList<String> rewardedPlacementIds;

	@Override
	protected void init(Bundle parameters) {
		rewardedPlacementIds = parameters.getStringArrayList("incentivizedPlacementIds");

		final String appId = parameters.getString("appId");
		final Boolean hasUserConsent = parameters.getBoolean("hasUserConsent");

		TPNEnvironment.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// GDPR
				MetaData mData = new MetaData(TPNEnvironment.getActivity());
				// Consent is set and committed before initialize so it is already in place when
				// the SDK starts.
				mData.set("gdpr.consent", hasUserConsent);
				mData.commit();

				UnityAds.initialize(TPNEnvironment.getActivity(), appId, adListener);
			}
		});
	}

	@Override
	protected void addWrappers() {
		wrappers.add(interstitialWrapper = new InterstitialWrapper(this));
		wrappers.add(incentivizedWrapper = new IncentivizedWrapper(this));
	}

	/**
	 * Reports whether an incentivized ad is ready for the placement
	 *
	 * @param placementId
	 */
	@Override
	public void cacheIncentivized(@NonNull String placementId) {
		// This only reports current readiness and starts no load. Later readiness arrives through
		// onUnityAdsReady.
		incentivizedWrapper.notifyAvailabilityChanged(placementId, UnityAds.isReady(placementId));
	}

	/**
	 * Checks if there is an interstitial ad ready; always false for this network
	 *
	 * @param placementId
	 */
	@Override
	public boolean hasInterstitialReady(String placementId) {
		return false;
	}

	/**
	 * Shows an incentivized ad
	 */
	@Override
	public void showIncentivized(@NonNull String placementId, String customData) {
		// When no ad is ready, the ad is closed at once with completed set to false, so the caller
		// still gets a close event.
		if (UnityAds.isReady(placementId)) {
			UnityAds.show(TPNEnvironment.getActivity(), placementId);
		} else {
			// If for some reason we have no ad to show, let's notify the block that
			// the ad was closed.
			incentivizedWrapper.notifyClosed(placementId, false);
		}
	}

	/**
	 * Reports whether an interstitial ad is ready for the placement
	 *
	 * @param placementId
	 */
	@Override
	public void cacheInterstitial(String placementId) {
		interstitialWrapper.notifyAvailabilityChanged(placementId, UnityAds.isReady(placementId));
	}

	@Override
	public void showInterstitial(String placementId, String customData) {
		if (UnityAds.isReady(placementId)) {
			UnityAds.show(TPNEnvironment.getActivity(), placementId);
		} else {
			// If for some reason we have no ad to show, let's notify the block that
			// the ad was closed.
			interstitialWrapper.notifyClosed(placementId);
		}
	}

	final IUnityAdsListener adListener = new IUnityAdsListener() {
		@Override
		public void onUnityAdsReady(String placementId) {
			// Routing rule: only ids listed in incentivizedPlacementIds count as incentivized, and
			// every other id goes to the interstitial wrapper. init must have set the list, or
			// this lookup fails.
			if (rewardedPlacementIds.contains(placementId)) {
				incentivizedWrapper.notifyAvailabilityChanged(placementId, true);
			} else {
				interstitialWrapper.notifyAvailabilityChanged(placementId, true);
			}

			Log.d("TPNUnityAds", "Ad is ready to be displayed");
		}

		@Override
		public void onUnityAdsStart(String placementId) {
			Log.d("TPNUnityAds", "Video started for placementId - " + placementId);

			notifyVideoStarted();
		}

		@Override
		public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
			// Only COMPLETED counts as a finished view. SKIPPED and ERROR both close the ad with
			// completed set to false.
			boolean completed = (finishState == UnityAds.FinishState.COMPLETED);

			if (rewardedPlacementIds.contains(placementId)) {
				incentivizedWrapper.notifyClosed(placementId, completed);
			} else {
				interstitialWrapper.notifyClosed(placementId);
			}

			Log.d("TPNUnityAds", "Ad finished for placement Id - " + placementId);
			// The video-ended notice comes after the wrapper's close notice.
			notifyVideoEnded();
		}

		@Override
		public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
			// Errors are only logged. No wrapper is notified, so no availability or close event
			// follows.
			Log.d("TPNUnityAds", "ERROR: " + message + ". Code: " + error);
		}
	};
}
