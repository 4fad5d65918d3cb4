/*
 * Connects the plugin's ad-network interface to the AppLovin MAX SDK for interstitial, rewarded,
 * app-open and banner ads. init sets privacy flags and starts SDK initialization; the SDK callback
 * sets `inited`, registers this object as a process lifecycle observer and calls
 * notifyInitComplete. Interstitial and rewarded ads are kept per zone id in maps: a cache call
 * creates and loads an ad, per-ad listeners report availability and display events to the matching
 * wrapper, and a show call removes the entry. App-open and banner ads each get one listener object
 * from a setup call, which must come before their enable and show calls. Revenue from every format
 * goes through MaxRevenueListener into notifyAdRevenue.
 */
package plugin.tpnapplovinfactory;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxAppOpenAd;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.facebook.ads.AdSettings;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import plugin.consent.management.platform.GoogleCMP;
import plugin.tpnads.AppOpenWrapper;
import plugin.tpnads.BannerWrapper;
import plugin.tpnads.IncentivizedWrapper;
import plugin.tpnads.InterstitialWrapper;
import plugin.tpnads.TPNAdNetwork;
import plugin.tpnads.TPNAppOpenNetwork;
import plugin.tpnads.TPNBannerNetwork;
import plugin.tpnads.TPNIncentivizedNetwork;
import plugin.tpnads.TPNInterstitialNetwork;
import plugin.tpnlibrarybase.TPNEnvironmentBase;

public class AdNetwork extends TPNAdNetwork
		implements
			TPNInterstitialNetwork,
			TPNIncentivizedNetwork,
			TPNAppOpenNetwork,
			TPNBannerNetwork,
			LifecycleObserver {

	private static final String TAG = "TPNAppLovin";
	/**
	 * Assigned in init; showMediationDebugger uses it only once the SDK callback has set inited.
	 */
	private AppLovinSdk sdk;
	private InterstitialWrapper interstitialWrapper;
	private IncentivizedWrapper rewardedWrapper;
	private AppOpenWrapper appOpenWrapper;
	/**
	 * One MAX ad per zone id. An entry means a load is running or an ad is ready, and it is
	 * removed on load failure or when a show is attempted, so the zone can be cached again.
	 */
	private HashMap<String, MaxInterstitialAd> interstitialAds = new HashMap<String, MaxInterstitialAd>();
	/**
	 * Same lifecycle as interstitialAds, for rewarded ads.
	 */
	private HashMap<String, MaxRewardedAd> rewardedAds = new HashMap<String, MaxRewardedAd>();
	/**
	 * Set to true only inside the SDK initialization callback; cache calls made before that report
	 * the zone as unavailable.
	 */
	private boolean inited = false;
	private AppOpenListener appOpenListener;

	/**
	 * Banner state shared with BannerListener: isShowingBanner is changed on the UI thread,
	 * wasBannerCreated makes the banner view get built once, and isBannerInited makes setupBanner
	 * take effect once.
	 */
	private boolean isShowingBanner = false;
	private boolean isBannerInited = false;
	private boolean wasBannerCreated = false;
	/**
	 * Taken when this object is constructed; banner views are created in and attached to this
	 * activity.
	 */
	private final Activity activity = TPNEnvironmentBase.getActivity().get();
	private BannerListener bannerListener;
	private BannerWrapper bannerWrapper;

	@Override
	protected void init(Bundle options) {
		final Activity ctx = TPNEnvironmentBase.getActivity().get();
		// Bundle.getBoolean gives false when the key is absent, so a missing option means no
		// consent.
		boolean hasUserConsent = options.getBoolean("hasUserConsent");
		sdk = AppLovinSdk.getInstance(ctx);
		sdk.setMediationProvider("max");
		sdk.getSettings().setExtraParameter("enable_black_screen_fixes", "true");
		// Enables Facebook's Limited Data Use option
		AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 0, 0);
		// The consent and privacy flags are set before initializeSdk is called, so they are in
		// place when the SDK starts.
		AppLovinPrivacySettings.setHasUserConsent(hasUserConsent, ctx);
		AppLovinPrivacySettings.setDoNotSell(false, ctx);
		AppLovinPrivacySettings.setIsAgeRestrictedUser(false, ctx);

		// Kept in a local because inside the anonymous listener below `this` refers to the
		// listener, not to this network.
		final AdNetwork network = this;

		AppLovinSdk.initializeSdk(ctx, new AppLovinSdk.SdkInitializationListener() {
			@Override
			public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
				inited = true;
				// Adding an observer makes the lifecycle replay events up to its current state, so
				// if the app is already started onStart can run right here and show an app-open
				// ad.
				ProcessLifecycleOwner.get().getLifecycle().addObserver(network);
				notifyInitComplete();
			}
		});
	}

	@Override
	public void showMediationDebugger() {
		Log.d(TAG, "going to show mediation debugger");
		if (!inited) {
			Log.d(TAG, "ignoring showMediationDebugger call, sdk not initialized");
		} else {
			Log.d(TAG, "calling sdk.showMediationDebugger()");
			sdk.showMediationDebugger();
		}
	}

	@Override
	public void googleCMPRequestConsent() {
		// The result from GoogleCMP is forwarded only if a callback has been set; otherwise it is
		// dropped.
		GoogleCMP.getInstance().googleCMPRequestConsent(value -> {
			if (googleCMPRequestConsentCallback != null) {
				googleCMPRequestConsentCallback.invokeWithLove(value);
			}
		});
	}

	@Override
	public void googleCMPReset() {
		GoogleCMP.getInstance().googleCMPReset();
	}

	@Override
	public void googleCMPChangeConsent() {
		GoogleCMP.getInstance().googleCMPChangeConsent();
	}

	@Override
	public void googleCMPStatus() {
		GoogleCMP.getInstance().googleCMPStatus(value -> {
			if (googleCMPStatusCallback != null) {
				googleCMPStatusCallback.invokeWithLove(value);
			}
		});
	}

	@Override
	public void googleCMPEnableDebugGeographyEEA(boolean value) {
		GoogleCMP.getInstance().googleCMPEnableDebugGeographyEEA(value);
	}

	@Override
	protected void addWrappers() {
		// Each wrapper is stored in its field as well as in the list, because the SDK listeners
		// below call those fields directly.
		wrappers.add(interstitialWrapper = new InterstitialWrapper(this));
		wrappers.add(rewardedWrapper = new IncentivizedWrapper(this));
		wrappers.add(appOpenWrapper = new AppOpenWrapper(this));
		wrappers.add(bannerWrapper = new BannerWrapper(this));
	}

	//*** Incentivized network API ***//
	@Override
	public void cacheIncentivized(final String zoneId) {
		Log.d(TAG, "cacheIncentivized for zoneId " + zoneId);
		// Calls made before init finishes are not queued: the zone is reported unavailable and the
		// caller must cache again later.
		if (!inited) {
			Log.d(TAG, "ignoring cacheIncentivized call, sdk did not finish initializing " + zoneId);
			rewardedWrapper.notifyAvailabilityChanged(zoneId, false, null);
			return;
		}

		// A zone already in the map is loading or ready, so a second cache call does nothing and
		// sends no availability event.
		if (rewardedAds.containsKey(zoneId)) {
			Log.d(TAG, "ignoring cacheIncentivized call, already caching for zoneId " + zoneId);
			return;
		}
		Activity ctx = TPNEnvironmentBase.getActivity().get();

		// Each cache call attaches a fresh MaxRewardedListener, so the reward flag starts out
		// false for this load.
		MaxRewardedAd ad = MaxRewardedAd.getInstance(zoneId, ctx);
		ad.setListener(new MaxRewardedListener());
		rewardedAds.put(zoneId, ad);
		ad.loadAd();
		ad.setRevenueListener(new MaxRevenueListener(this));
	}

	@Override
	public void showIncentivized(final String zoneId, final String location) {
		Log.d(TAG, "showIncentivized for zoneId " + zoneId);
		// The ad is taken out of the map before its readiness is checked, so every show attempt
		// frees the zone for a new cache call. A rewarded ad that is present but not ready is
		// reported as closed with no reward, as the interstitial path does.
		MaxRewardedAd ad = rewardedAds.remove(zoneId);
		if (ad != null) {
			if (ad.isReady()) {
				ad.showAd(location);
			} else {
				rewardedWrapper.notifyClosed(zoneId, false, null, null);
			}
		} else {
			rewardedWrapper.notifyClosed(zoneId, false, null, null);
		}
	}

	//*** interstitial network API ***//
	@Override
	public void cacheInterstitial(final String zoneId) {
		Log.d(TAG, "cacheInterstitial for zoneId " + zoneId);
		if (!inited) {
			Log.d(TAG, "ignoring cacheInterstitial call, sdk did not finish initializing " + zoneId);
			interstitialWrapper.notifyAvailabilityChanged(zoneId, false, null);
			return;
		}
		if (interstitialAds.containsKey(zoneId)) {
			Log.d(TAG, "ignoring cacheInterstitial call, already caching for zoneId " + zoneId);
			return;
		}

		Activity ctx = TPNEnvironmentBase.getActivity().get();
		MaxInterstitialAd ad = new MaxInterstitialAd(zoneId, ctx);
		ad.setListener(new MaxInterstitialListener());
		interstitialAds.put(zoneId, ad);
		ad.loadAd();
		ad.setRevenueListener(new MaxRevenueListener(this));
	}

	@Override
	public void showInterstitial(final String zoneId, final String location) {
		Log.d(TAG, "showInterstitial for zoneId " + zoneId);
		// The entry is removed whether or not the ad is ready; a missing or unready ad is reported
		// as closed with no placement or network name.
		MaxInterstitialAd ad = interstitialAds.remove(zoneId);
		if (ad != null && ad.isReady()) {
			ad.showAd(location);
		} else {
			interstitialWrapper.notifyClosed(zoneId, null, null);
		}
	}

	@Override
	public boolean hasInterstitialReady(String zoneId) {
		// Only reads the map, so checking readiness does not use up the cached ad.
		MaxInterstitialAd ad = interstitialAds.get(zoneId);
		return (ad != null && ad.isReady());
	}

	/**
	 * Turns each MAX revenue callback into an event map and hands it to the network's
	 * notifyAdRevenue; app-open and banner listeners get their own instances, which are created at
	 * setup.
	 */
	private class MaxRevenueListener implements MaxAdRevenueListener {
		private AdNetwork adNetworkInstance;

		public MaxRevenueListener(AdNetwork adNetworkInstance) {
			this.adNetworkInstance = adNetworkInstance;
		}
		@Override
		public void onAdRevenuePaid(MaxAd ad) {
			Log.d(TAG, "onAdRevenuePaid");

			// Ad revenue
			double revenue = ad.getRevenue();

			// Miscellaneous data
			String countryCode = AppLovinSdk.getInstance(TPNEnvironmentBase.getActivity().get().getApplicationContext()).getConfiguration().getCountryCode(); // "US" for the United States, etc - Note: Do not confuse this with currency code which is "USD"!
			String networkName = ad.getNetworkName(); // Display name of the network that showed the ad (e.g. "AdColony")
			String adUnitId = ad.getAdUnitId(); // The MAX Ad Unit ID
			String adFormat = ad.getFormat().getLabel(); // The type of ad that this ad unit id is (BANNER, MREC, INTER, REWARDED)
			String placement = ad.getPlacement(); // The placement this ad's postbacks are tied to
			String networkPlacement = ad.getNetworkPlacement();
			// The map keys are what notifyAdRevenue receives; note that the placement is stored
			// under "adLocation".
			HashMap<String, Object> event = new HashMap<>();
	        event.put("countryCode", countryCode);
	        event.put("networkName", networkName); 
	        event.put("adUnitId", adUnitId); 
	        event.put("adFormat", adFormat); 
	        event.put("adLocation", placement); 
	        event.put("networkPlacement", networkPlacement); 
   	        event.put("revenue", revenue); 
	        adNetworkInstance.notifyAdRevenue(event);

			// %.10f keeps small per-impression values readable, e.g. revenue 0.00042 is logged as
			// 0.0004200000.
			Log.d(TAG, String.format("onAdRevenuePaid : countryCode : %s : networkName : %s : adUnitId : %s : adFormat : %s : placement : %s : networkPlacement : %s : revenue : %.10f"
					, AppLovinSdk.getInstance(TPNEnvironmentBase.getActivity().get().getApplicationContext()).getConfiguration().getCountryCode()
					, networkName
					, adUnitId
					, adFormat
					, placement
					, networkPlacement
					, revenue
			));
		}
	}

	/**
	 * Attached to each interstitial when it is cached; turns SDK callbacks into
	 * interstitialWrapper events, using the ad unit id as the zone id because the ad was created
	 * with the zone id as its unit id.
	 */
	private class MaxInterstitialListener implements MaxAdListener {
		@Override
		public void onAdLoaded(final MaxAd ad) {
			Log.d(TAG, "InterstitialAdLoadListener.adReceived for zoneId " + ad.getAdUnitId() + " and ad " + ad);
			interstitialWrapper.notifyAvailabilityChanged(ad.getAdUnitId(), true, ad.getNetworkName());
		}

		@Override
		public void onAdLoadFailed(final String zoneId, final MaxError errorCode) {
			Log.d(TAG, "InterstitialAdLoadListener.failedToReceiveAd for zoneId " + zoneId + " with errorCode " + errorCode);
			// Removing the entry lets the next cacheInterstitial for this zone pass the duplicate
			// check and load again.
			interstitialAds.remove(zoneId);
			interstitialWrapper.notifyAvailabilityChanged(zoneId, false, null);
		}

		@Override
		public void onAdDisplayed(MaxAd ad) {
			Log.d(TAG, "InterstitialDisplayListener.adDisplayed for zoneId " + ad.getAdUnitId() + " and ad " + ad);
			// The placement is the location given to showAd, so display events are reported per
			// location.
			interstitialWrapper.notifyDisplayed(ad.getPlacement(), ad.getNetworkName());
		}

		@Override
		public void onAdHidden(MaxAd ad) {
			Log.d(TAG, "InterstitialDisplayListener.adHidden for zoneId " + ad + " and ad " + ad);
			interstitialWrapper.notifyClosed(ad.getAdUnitId(), ad.getPlacement(), ad.getNetworkName());
		}

		@Override
		public void onAdClicked(MaxAd ad) {
			Log.d(TAG, "InterstitialDisplayListener.adClicked for zoneId " + ad.getAdUnitId() + " and ad " + ad);
			interstitialWrapper.notifyClicked();
		}

		@Override
		public void onAdDisplayFailed(MaxAd ad, MaxError error) {
			Log.d(TAG, "InterstitialAdLoadListener.onAdDisplayFailed for zoneId " + ad.getAdUnitId() + " with errorCode " + error);
			interstitialWrapper.notifyDisplayAdFailed(ad.getPlacement(), ad.getNetworkName());
			// A failed display is also reported as closed, so a caller waiting for the close event
			// after showInterstitial still gets it.
			interstitialWrapper.notifyClosed(ad.getAdUnitId(), ad.getPlacement(), ad.getNetworkName());
		}
	}

	/**
	 * Handles one rewarded ad; shouldGiveReward is set by onUserRewarded and read when the ad
	 * closes, so the reward is decided at close time.
	 */
	private class MaxRewardedListener implements MaxRewardedAdListener {
		private boolean shouldGiveReward = false;

		@Override
		public void onAdLoaded(final MaxAd ad) {
			Log.i(TAG, "MaxRewardedListener.onAdLoaded for zoneId " + ad.getAdUnitId());
			rewardedWrapper.notifyAvailabilityChanged(ad.getAdUnitId(), true, ad.getNetworkName());
			// Reset on each load so a reward from a previous showing is not carried over.
			shouldGiveReward = false;
		}

		@Override
		public void onAdLoadFailed(final String zoneId, final MaxError errorCode) {
			Log.i(TAG, "MaxRewardedListener.onAdLoadFailed for zoneId " + zoneId + " with code " + errorCode);
			rewardedAds.remove(zoneId);
			rewardedWrapper.notifyAvailabilityChanged(zoneId, false, null);
		}

		@Override
		public void onAdDisplayFailed(final MaxAd ad, final MaxError errorCode) {
			Log.i(TAG, "MaxRewardedListener.onAdDisplayFailed for zoneId " + ad.getAdUnitId() + " with code " + errorCode);
			rewardedWrapper.notifyDisplayAdFailed(ad.getPlacement(), ad.getNetworkName());
			// The current flag is passed, which stays false unless onUserRewarded already fired.
			rewardedWrapper.notifyClosed(ad.getAdUnitId(), shouldGiveReward, ad.getPlacement(), ad.getNetworkName());
		}

		@Override
		public void onAdDisplayed(final MaxAd ad) {
			Log.d(TAG, "MaxRewardedListener.onAdDisplayed for zoneId " + ad.getAdUnitId() + " and ad " + ad);
			rewardedWrapper.notifyDisplayed(ad.getPlacement(), ad.getNetworkName());
		}

		@Override
		public void onAdClicked(final MaxAd ad) {
			Log.d(TAG, "MaxRewardedListener.onAdClicked for zoneId " + ad.getAdUnitId() + " and ad " + ad);
			rewardedWrapper.notifyClicked(ad.getAdUnitId());
		}

		@Override
		public void onAdHidden(final MaxAd ad) {
			Log.d(TAG, "MaxRewardedListener.onAdHidden for zoneId " + ad.getAdUnitId() + " and ad " + ad);
			// Closing reports whether onUserRewarded ran before the ad was hidden.
			rewardedWrapper.notifyClosed(ad.getAdUnitId(), shouldGiveReward, ad.getPlacement(), ad.getNetworkName());
		}

		@Override
		public void onRewardedVideoStarted(final MaxAd ad) {
			Log.d(TAG, "MaxRewardedListener.onRewardedVideoStarted for zoneId " + ad.getAdUnitId() + " and ad " + ad);
		}

		@Override
		public void onRewardedVideoCompleted(final MaxAd ad) {
			Log.d(TAG, "MaxRewardedListener.onRewardedVideoCompleted for zoneId " + ad.getAdUnitId() + " and ad " + ad);
		}

		@Override
		public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
			Log.d(TAG, "MaxRewardedListener.onUserRewarded for zoneId " + ad.getAdUnitId() + " and ad " + ad);
			shouldGiveReward = true;
		}
	}

	/**
	 * Owns a single MaxAppOpenAd. It loads once when constructed, reloads after each hide or
	 * display failure, and retries failed loads with a growing delay.
	 */
	private class AppOpenListener implements MaxAdListener {
		private boolean enabled = false;
		private boolean enableDisplayOnReturn = false;
		private final Context context;
		private final MaxAppOpenAd appOpenAd;
		/**
		 * Retry delays in milliseconds: failures wait 1000, then 2000, then 4000 and so on, and
		 * the delay goes back to 1000 after a successful load.
		 */
		private final int initialAdReloadTime = 1000;
		private int currentReloadTime = initialAdReloadTime;
		/**
		 * Timer runs each scheduled retry on its own background thread, not on the UI thread.
		 */
		private Timer adReloadTimer = new Timer();

		public AppOpenListener(Context context, MaxRevenueListener revenueListener, String adUnitId) {
			Log.d(TAG, "AppOpen : AppOpenListener");

			this.context = context;
			appOpenAd = new MaxAppOpenAd(adUnitId,  context);
			appOpenAd.setListener(this);
			appOpenAd.setRevenueListener(revenueListener);
			// Loading starts right away so an ad can be ready by the first show call.
			appOpenAd.loadAd();
		}

		public boolean isEnableDisplayOnReturn() { return enableDisplayOnReturn; }

		public void setEnableDisplayOnReturn(boolean enableDisplayOnReturn) { this.enableDisplayOnReturn = enableDisplayOnReturn; }

		void enable() { this.enabled = true; }

		/**
		 * Does nothing until the SDK is initialized and enable() has been called; if no ad is
		 * ready it starts a load instead, so a later call can show it.
		 */
		void showAdIfReady() {
			Log.d(TAG, "AppOpen : showAdIfReady enabled: " + enabled);
			if (appOpenAd == null || !AppLovinSdk.getInstance(context).isInitialized()) return;
			if (enabled) {
				if (appOpenAd.isReady()) {
					appOpenAd.showAd("AppResume");
				} else {
					appOpenAd.loadAd();
				}
			}
		}

		void onDestroy() {
			// Cancels any pending retry task.
			adReloadTimer.cancel();
		}

		@Override
		public void onAdLoaded(final MaxAd ad) {
			Log.d(TAG, "AppOpen : AppOpenAdLoadListener.adReceived for zoneId " + ad.getAdUnitId() + " and ad " + ad);
			appOpenWrapper.notifyAvailabilityChanged(ad.getAdUnitId(), true, ad.getNetworkName());
			// A successful load resets the backoff to its starting delay.
			currentReloadTime = initialAdReloadTime;
		}

		@Override
		public void onAdLoadFailed(final String zoneId, final MaxError errorCode) {
			Log.d(TAG, "AppOpen : AppOpenAdLoadListener.failedToReceiveAd for zoneId " + zoneId + " with errorCode " + errorCode);
			appOpenWrapper.notifyAvailabilityChanged(zoneId, false, null);
			// Retry with a doubling delay
			adReloadTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					appOpenAd.loadAd();
				}
			}, currentReloadTime);
			// The delay is doubled after scheduling, so this failure uses the current value and
			// the next failure waits twice as long.
			currentReloadTime = currentReloadTime * 2;
		}

		@Override
		public void onAdDisplayed(MaxAd ad) {
			Log.d(TAG, "AppOpen : AppOpenDisplayListener.adDisplayed for zoneId " + ad.getAdUnitId() + " and ad " + ad);
			appOpenWrapper.notifyDisplayed(ad.getPlacement(), ad.getNetworkName());
		}

		@Override
		public void onAdHidden(MaxAd ad) {
			Log.d(TAG, "AppOpen : AppOpenDisplayListener.adHidden for zoneId " + ad + " and ad " + ad);
			appOpenWrapper.notifyClosed(ad.getAdUnitId(), ad.getPlacement(), ad.getNetworkName());
			// Reloads after hiding so that an ad can be ready for the next return to the app.
			appOpenAd.loadAd();
		}

		@Override
		public void onAdClicked(MaxAd ad) {
			Log.d(TAG, "AppOpen : AppOpenDisplayListener.adClicked for zoneId " + ad.getAdUnitId() + " and ad " + ad);
			appOpenWrapper.notifyClicked();
		}

		@Override
		public void onAdDisplayFailed(MaxAd ad, MaxError error) {
			Log.d(TAG, "AppOpen : AppOpenAdLoadListener.onAdDisplayFailed for zoneId " + ad.getAdUnitId() + " with errorCode " + error);
			// Reloads before reporting the failure, so the next show has a fresh ad to try.
			appOpenAd.loadAd();
			appOpenWrapper.notifyDisplayAdFailed(ad.getPlacement(), ad.getNetworkName());
		}
	}

	@Override
	public void setupAppOpenAdUnitId(String adUnitId, boolean enableDisplayOnReturn) {
		Log.d(TAG, "AppOpen : setupAppOpenAdUnitId: " + adUnitId);
		// With a null id the existing listener, if there is one, is kept unchanged.
		if (adUnitId == null) {
			Log.e(TAG, "Missing ad unit id");
			return;
		}
		// Each call creates a new listener and ad, which replaces the previous one; the
		// application context is used, not the activity.
		appOpenListener = new AppOpenListener(TPNEnvironmentBase.getActivity().getAppContext(), new MaxRevenueListener(this), adUnitId);
		appOpenListener.setEnableDisplayOnReturn(enableDisplayOnReturn);
	}

	@Override
	public void enableAppOpen() {
		Log.d(TAG, "AppOpen : enableAppOpen");
		// Before setupAppOpenAdUnitId this does nothing.
		if (appOpenListener != null) {
			appOpenListener.enable();
		}
	}

	@Override
	public void showAppOpen() {
		Log.d(TAG, "AppOpen : showAppOpen");
		if (appOpenListener != null) {
			appOpenListener.showAdIfReady();
		}
	}

	/**
	 * Runs when the process lifecycle reaches STARTED, that is, when the app comes to the
	 * foreground. An ad is shown only if display on return was requested at setup and enable() was
	 * called.
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	@Override
	public void onStart() {
		Log.d(TAG, "AppOpen : onStart");
		if (appOpenListener != null && appOpenListener.isEnableDisplayOnReturn()) {
			showAppOpen();
		}
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
	@Override
	public void onDestroy() {
		Log.d(TAG, "AppOpen : onDestroy");
		// The base class is cleaned up first; the retry timer is cancelled only for a listener set
		// up with display on return.
		super.onDestroy();
		if (appOpenListener != null && appOpenListener.isEnableDisplayOnReturn()) {
			appOpenListener.onDestroy();
		}
	}

	/**
	 * Builds and controls one banner view for the ad unit given to setupBanner; it is created on
	 * the first show, and later hides and shows only toggle its visibility.
	 */
	private class BannerListener implements MaxAdViewAdListener {
		private FrameLayout frameLayout;
		private MaxAdView bannerAd;
		private boolean enabled = false;
		private Context context;
		private MaxRevenueListener revenueListener;
		private String adUnitId;
		private int width;
		private int height;

		public BannerListener(Context context
				, MaxRevenueListener revenueListener, String adUnitId, int width, int height) {
			Log.d(TAG, "BannerListener");

			this.context = context;
			this.revenueListener = revenueListener;
			this.adUnitId = adUnitId;

			// Width and height arrive in dp and are stored in pixels; e.g. 320x50 at density 2.75
			// gives 880x137, since the int cast drops the .5.
			float density = TPNEnvironmentBase.getActivity().get().getResources().getDisplayMetrics().density;
			this.width = (int)(width * density);
			this.height = (int)(height * density);
		}

		public void showBanner(final String adLocation) {
			Log.d(TAG, "BannerListener : showBanner");

			// First show only: the view is built here, then attached hidden and loaded on the UI
			// thread.
			if (!wasBannerCreated) {
				Log.d(TAG, "BannerListener : showBanner : showing.");
				bannerAd = new MaxAdView(adUnitId, context);
				bannerAd.setListener(this);
				bannerAd.setRevenueListener(revenueListener);

				// The same params object sizes both the frame and the banner and anchors them at
				// the bottom center of the content view.
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						width, height, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
				frameLayout = new FrameLayout(activity);
				frameLayout.setLayoutParams(params);
				bannerAd.setLayoutParams(params);
				bannerAd.setBackgroundColor(Color.BLACK);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "BannerListener : showBanner : runOnUiThread");

						ViewGroup contentView = activity.findViewById(android.R.id.content);
						frameLayout.addView(bannerAd);
						contentView.addView(frameLayout);
						// Kept invisible here; the second runnable below is what makes it visible.
						frameLayout.setVisibility(View.INVISIBLE);

						bannerAd.setPlacement(adLocation);
						bannerAd.loadAd();
					}
				});
				// The flag is set when the runnable is posted, so a second show before it runs
				// does not create a second banner.
				wasBannerCreated = true;
			}

			// isShowingBanner is only set inside the runnable, so each call made while the banner
			// is not showing posts another reload-and-show.
			if (!isShowingBanner) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "BannerListener : showBanner : runOnUiThread : visible");

						// On a first show both runnables run in order, so the view is attached
						// before it is made visible; each one sets the placement and calls loadAd.
						bannerAd.setPlacement(adLocation);
						bannerAd.loadAd();

						frameLayout.setVisibility(View.VISIBLE);
						isShowingBanner = true;
					}
				});
			}
		}

		/**
		 * Only hides the banner: the view stays attached, so the next showBanner skips creation
		 * and only reloads and shows it again.
		 */
		public void destroyBanner() {
			Log.d(TAG, "BannerListener : destroyBanner");

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "BannerListener : destroyBanner : runOnUiThread : invisible");

					// Before the first showBanner there is no banner view to hide.
					if (frameLayout != null) {
						frameLayout.setVisibility(View.INVISIBLE);
					}
					// Cleared even when nothing was shown, so the next showBanner always posts a
					// reload and show.
					isShowingBanner = false;
				}
			});
		}

		public void enable() {
			Log.d(TAG, "BannerListener : enable");

			this.enabled = true;
		}

		@Override
		public void onAdLoaded(final MaxAd ad) {
			Log.d(TAG, "BannerListener : onAdLoaded for zoneId " + ad.getAdUnitId() + " and ad " + ad);
			// Reports the ad unit id as the zone id, as the other formats do.
			bannerWrapper.notifyAvailabilityChanged(ad.getAdUnitId(), true, ad.getNetworkName());
		}

		@Override
		public void onAdLoadFailed(final String zoneId, final MaxError errorCode) {
			Log.d(TAG, "BannerListener : onAdLoadFailed for zoneId " + zoneId + " with errorCode " + errorCode);
			bannerWrapper.notifyAvailabilityChanged(zoneId, false, null);
		}

		@Override
		public void onAdDisplayFailed(MaxAd ad, MaxError error) {
			Log.d(TAG, "BannerListener : onAdDisplayFailed for zoneId " + ad.getAdUnitId() + " with errorCode " + error);
			bannerWrapper.notifyDisplayAdFailed(ad.getPlacement(), ad.getNetworkName());
		}

		@Override
		public void onAdDisplayed(MaxAd ad) {
			bannerWrapper.notifyDisplayedAd(ad.getPlacement(), ad.getNetworkName());
		}

		@Override
		public void onAdHidden(MaxAd ad) { }

		@Override
		public void onAdClicked(MaxAd ad) {
			Log.d(TAG, "BannerListener : onAdClicked for zoneId " + ad.getAdUnitId() + " and ad " + ad);
			bannerWrapper.notifyClicked();
		}

		@Override
		public void onAdExpanded(MaxAd ad) {
			Log.d(TAG, "BannerListener : onAdExpanded for zoneId " + ad.getAdUnitId() + " and ad " + ad);
			bannerWrapper.notifyExpandAd();
		}

		@Override
		public void onAdCollapsed(MaxAd ad) {
			Log.d(TAG, "BannerListener : onAdCollapsed for zoneId " + ad.getAdUnitId() + " and ad " + ad);
			bannerWrapper.notifyCollapseAd();
		}
	}

	@Override
	public void showBanner(String adLocation) {
		Log.d(TAG, "Banner : showBanner");

		// bannerListener is only assigned by setupBanner, so setupBanner has to be called before
		// this.
		bannerListener.showBanner(adLocation);
	}

	@Override
	public void destroyBanner() {
		Log.d(TAG, "Banner : destroyBanner");

		// Like showBanner, this depends on setupBanner having been called.
		bannerListener.destroyBanner();
	}

	@Override
	public void setupBanner(String adUnitId, int width, int height) {
		Log.d(TAG, String.format("Banner : setupBanner : %s : width : %d : height : %d", adUnitId, width, height));

		// Setup takes effect once: later calls are ignored, even with a different id or size. A
		// null id leaves isBannerInited false, so a later call can still set up the banner.
		if (!isBannerInited) {
			Log.d(TAG, "Banner : setupBanner : initializing.");
			if (adUnitId == null) {
				Log.e(TAG, "Banner : Missing ad unit id");
				return;
			}
			bannerListener = new BannerListener(TPNEnvironmentBase.getActivity().getAppContext(), new MaxRevenueListener(this), adUnitId, width, height);
			Log.d(TAG, "Banner : setupBanner : inited.");
			isBannerInited = true;
		} else {
			Log.d(TAG, "Banner : setupBanner : already inited.");
		}
	}

	@Override
	public void enableBanner() {
		// Before setupBanner this does nothing.
		if (bannerListener != null) {
			bannerListener.enable();
		}
	}

}
