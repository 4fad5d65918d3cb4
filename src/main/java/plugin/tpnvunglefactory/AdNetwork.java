/*
 * Adapts the Vungle SDK to the shared ad-network base so that interstitial and incentivized
 * placements can be loaded, checked and played. init reads the app id, the list of incentivized
 * placement ids and a consent flag from the Bundle, then starts the SDK on the UI thread. Consent
 * is applied only after initialization succeeds. Load, auto-cache and play results all flow back
 * through the two wrappers made in addWrappers, which every callback here shares. A load asked for
 * before the SDK is initialized is reported as unavailable at once.
 */
package plugin.tpnvunglefactory;

import android.os.Bundle;
import androidx.annotation.NonNull;
import android.util.Log;

import plugin.tpnads.IncentivizedWrapper;
import plugin.tpnads.InterstitialWrapper;
import plugin.tpnads.TPNAdNetwork;
import plugin.tpnads.TPNIncentivizedNetwork;
import plugin.tpnads.TPNInterstitialNetwork;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;

import java.util.ArrayList;

/**
 * Vungle network for interstitial and incentivized ads.
 */
public class AdNetwork extends TPNAdNetwork implements TPNInterstitialNetwork, TPNIncentivizedNetwork {

	/**
	 * Both are assigned in addWrappers, and every notify call in this class dereferences them, so
	 * that method must run before any load, show or SDK callback.
	 */
	private InterstitialWrapper interstitialWrapper;
	private IncentivizedWrapper incentivizedWrapper;

	@Override
	protected void addWrappers() {
		// Assigning inside add makes each field and its entry in the base list the same object.
		wrappers.add(interstitialWrapper = new InterstitialWrapper(this));
		wrappers.add(incentivizedWrapper = new IncentivizedWrapper(this));
	}

	/**
	 * The lifecycle hooks do nothing for this network; all the work happens in init and in the
	 * load and play calls.
	 */
	@Override
	public void onCreate() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	/**
	 * Loads an incentivized ad for the placement
	 *
	 * @param placementId
	 */
	@Override
	public void cacheIncentivized(@NonNull final String placementId) {
		// With no initialized SDK, no load is tried and the wrapper hears false at once, so every
		// cache request still gets an answer.
		if (Vungle.isInitialized()) {
			Vungle.loadAd(placementId, new LoadAdCallback() {
				@Override
				public void onAdLoad(final String placementId) {
					// Reports the placement id the SDK passes in, which shadows the method's
					// parameter.
					incentivizedWrapper.notifyAvailabilityChanged(placementId, true);
					Log.d("TPNVungle", "onAdLoad - success");
				}

				@Override
				public void onError(final String placementId, Throwable throwable) {
					incentivizedWrapper.notifyAvailabilityChanged(placementId, false);
					Log.d("TPNVungle", "onError (load): " + throwable.getLocalizedMessage() + "; Throwable: " + throwable.toString());
				}
			});
		} else {
			incentivizedWrapper.notifyAvailabilityChanged(placementId, false);
		}
	}

	/**
	 * Loads an interstitial ad for the placement
	 *
	 * @param placementId
	 */
	@Override
	public void cacheInterstitial(String placementId) {
		if (Vungle.isInitialized()) {
			Vungle.loadAd(placementId, new LoadAdCallback() {
				@Override
				public void onAdLoad(final String placementId) {
					interstitialWrapper.notifyAvailabilityChanged(placementId, true);
					Log.d("TPNVungle", "onAdLoad - success");
				}

				@Override
				public void onError(final String placementId, Throwable throwable) {
					interstitialWrapper.notifyAvailabilityChanged(placementId, false);
					Log.d("TPNVungle", "onError (load): " + throwable.getLocalizedMessage() + "; Throwable: " + throwable.toString());
				}
			});
		} else {
			interstitialWrapper.notifyAvailabilityChanged(placementId, false);
		}
	}

	/**
	 * Checks if there are any interstitial ads cached
	 *
	 * @param placementId
	 */
	@Override
	public boolean hasInterstitialReady(String placementId) {
		// Readiness comes straight from the SDK; this class keeps no per-placement state of its
		// own.
		return (Vungle.canPlayAd(placementId));
	}

	/**
	 * Initializes Vungle on the UI thread and applies the user's consent once initialized.
	 * @param parameters
	 */
	@Override
	protected void init(Bundle parameters) {
		// The key must be present, since the auto-cache callback calls contains on this list with
		// no null check.
		final ArrayList<String> rewardedPlacementIds = parameters.getStringArrayList("incentivizedPlacementIds");
		final String appId = parameters.getString("appId");
		// getBoolean returns false when the key is absent, so missing consent is applied as opted
		// out.
		final boolean hasUserConsent = parameters.getBoolean("hasUserConsent");

		TPNEnvironment.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				Vungle.init(appId, TPNEnvironment.getActivity().getApplicationContext(),
						new InitCallback() {
							@Override
							public void onAutoCacheAdAvailable(String placementId) {
								// Ready to play ads request
								Log.d("TPNVungle", "Auto cache available: " + placementId);

								// Routes by list membership. For example, with the list
								// ["rewardA"], an auto-cache for "rewardA" goes to the
								// incentivized wrapper and one for "inter1" goes to the
								// interstitial wrapper.
								if (rewardedPlacementIds.contains(placementId)) {
									incentivizedWrapper.notifyAvailabilityChanged(placementId, true);
								} else {
									interstitialWrapper.notifyAvailabilityChanged(placementId, true);
								}
							}

							@Override
							// Respond to this callback in order to handle SDK initialization failure.
							public void onError(Throwable throwable) {

								// An init failure is only logged; no wrapper is notified from
								// here.
								Log.d("TPNVungle", "onError (init): " + throwable.getLocalizedMessage() + "; Throwable: " + throwable.toString());
							}

							@Override
							public void onSuccess() {
								Log.d("TPNVungle", "Initialized Vungle");

								// Consent is sent only from onSuccess, so a failed init never
								// applies it.
								if (hasUserConsent) {
									Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0");
								} else {
									Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0");
								}

							}
						});

			}
		});

	}

	@Override
	public void showIncentivized(@NonNull final String placementId, String customData) {
		// When the SDK cannot play the placement, the method returns without notifying either
		// wrapper.
		if (Vungle.canPlayAd(placementId)) {
			Vungle.playAd(placementId, new AdConfig(), new PlayAdCallback() {
				@Override
				public void onAdEnd(final String placementId, final boolean completed, final boolean isCTAClicked) {
					// notify the block that the ad was completed and closed
					if (isCTAClicked) {
						// The click is reported before the close, so listeners always see it
						// first.
						incentivizedWrapper.notifyClicked(placementId);
					}

					// The SDK's completed flag is passed on as whether the viewer earned the
					// reward.
					incentivizedWrapper.notifyClosed(placementId, completed);

					// notify plugin that the video ended.
					notifyVideoEnded();

					Log.d("TPNVungle", "onAdEnd - completed: " + completed + ", isCTAClicked: " + isCTAClicked);
				}

				@Override
				public void onAdStart(final String placementId) {
					// notify plugin that the video started.
					notifyVideoStarted();

					Log.d("TPNVungle", "onAdStart");
				}

				@Override
				public void onError(final String placementId, Throwable throwable) {
					// A play error is only logged; neither a close nor a video-ended notice is
					// sent for it.
					Log.d("TPNVungle", "onError (show): " + throwable.getLocalizedMessage() + "; code: " + throwable.toString());
				}
			});
		}
	}

	@Override
	public void showInterstitial(String placementId, String customData) {
		if (Vungle.canPlayAd(placementId)) {
			Vungle.playAd(placementId, new AdConfig(), new PlayAdCallback() {
				@Override
				public void onAdEnd(final String placementId, final boolean completed, final boolean isCTAClicked) {
					// notify the block that the ad was completed and closed
					if (isCTAClicked) {
						// The interstitial click notice takes no placement id, unlike the
						// incentivized one.
						interstitialWrapper.notifyClicked();
					}

					// Interstitial closes ignore completed; only incentivized closes pass it on.
					interstitialWrapper.notifyClosed(placementId);

					// notify plugin that the video ended.
					notifyVideoEnded();

					Log.d("TPNVungle", "onAdEnd - completed: " + completed + ", isCTAClicked: " + isCTAClicked);
				}

				@Override
				public void onAdStart(final String placementId) {
					// notify plugin that the video started.
					notifyVideoStarted();

					Log.d("TPNVungle", "onAdStart");
				}

				@Override
				public void onError(final String placementId, Throwable throwable) {
					Log.d("TPNVungle", "onError (show): " + throwable.getLocalizedMessage() + "; code: " + throwable.toString());
				}
			});
		}
	}

}
