/*
 * Connects the Tapjoy SDK to the TPNAdNetwork interstitial and incentivized interfaces, keeping
 * one TJPlacement per placement name for each ad kind. init builds the maps and the four listener
 * objects, sets consent and GDPR status, then connects on the UI thread. The cache methods create
 * a placement, attach the shared listeners, store it under its name and request content on the UI
 * thread once the SDK is connected. The show methods look the placement up in its map. The
 * listener classes report readiness, failures and dismissals to the wrappers by placement name.
 * hasReward carries the completion of an incentivized video through to its dismissal.
 */
package plugin.tpntapjoy;

import android.app.Activity;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.util.Log;

import plugin.tpnads.IncentivizedWrapper;
import plugin.tpnads.InterstitialWrapper;
import plugin.tpnads.TPNAdNetwork;
import plugin.tpnads.TPNIncentivizedNetwork;
import plugin.tpnads.TPNInterstitialNetwork;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;
import com.tapjoy.TapjoyLog;

import java.util.HashMap;
import java.util.Hashtable;

public class LuaLoader extends TPNAdNetwork implements TPNInterstitialNetwork, TPNIncentivizedNetwork {
    public static final String TAG = "TPNTapjoy";
    /**
     * Maps a placement name to the placement most recently cached under it; caching the same name
     * again replaces the entry.
     */
    private HashMap<String,TJPlacement> interstitialAds;
    private HashMap<String,TJPlacement> incentivizedAds;
    private InterstitialWrapper interstitialWrapper;
    private IncentivizedWrapper incentivizedWrapper;
    /**
     * Set by a completed incentivized video, cleared when a show starts and on video error, and
     * read when the content is dismissed.
     */
    private boolean hasReward = false;
    /****Interstitial****/
    private TJPlacementVideoListener interstitialAdVideoListener;
    /**
     * Each listener is created once in init and shared by every placement of its kind; callbacks
     * tell placements apart by getName().
     */
    private TJPlacementListener interstitialAdListener;


    /*****Incentivized*****/
    private TJPlacementListener incentivizedAdListener;

    private TJPlacementVideoListener incentivizedAdVideoListener;

    // SDK KEY
    private void connectToTapjoy(Activity activity, String sdkKey) {
        // An empty flag table is passed. Success and failure are only logged, so cache calls made
        // before the connection succeeds request no content.
        Tapjoy.connect(activity, sdkKey, new Hashtable<String, String>(), new TJConnectListener() {
            @Override
            public void onConnectSuccess() {
                Log.d(TAG, "Tapjoy connected successfully");
            }

            @Override
            public void onConnectFailure() {
                Log.d(TAG, "Tapjoy connect failed");
            }
        });
    }

    private boolean hasIncentivizedReady(String placementId) {
        TJPlacement incentivizedAd = incentivizedAds.get(placementId);
        // False both for a placement that was never cached and for one whose content has not
        // loaded.
        return incentivizedAd != null && incentivizedAd.isContentReady();
    }

    @Override
    protected void addWrappers() {
        // The fields let the listener classes report events to the same wrappers that are
        // registered with the base class.
        wrappers.add(interstitialWrapper = new InterstitialWrapper(this));
        wrappers.add(incentivizedWrapper = new IncentivizedWrapper(this));
    }


    @Override
    protected void init(Bundle params) {
        //iniciando val
        incentivizedAds = new HashMap<>();
        // The maps and listeners exist only after init, so cache, show and ready calls depend on
        // init having run first.
        interstitialAds = new HashMap<>();
        //Interstitial
        interstitialAdListener = new InterstitialAdListener();
        interstitialAdVideoListener = new InterstitialAdVideoListener();
        //Incentivized
        incentivizedAdListener = new IncentivizedAdListener();
        incentivizedAdVideoListener = new IncentivizedAdVideoListener();

        boolean hasUserConsent = params.getBoolean("hasUserConsent");
        // getBoolean defaults to false, so a missing flag sends "0".
        Tapjoy.setUserConsent( hasUserConsent ? "1" : "0" );
        // GDPR: the user is treated as subject to it, so the consent above is enforced.
        Tapjoy.subjectToGDPR(true);
        //SDK KEY
        final String sdkKey = params.getString("sdkKey");
        // Checked after consent is set but before any connection attempt, so a missing key stops
        // init before the SDK is contacted.
        if(sdkKey == null){
            throw  new RuntimeException("sdkKey must not be null");
        }
        //Conectando sdk da Tapjoy na thread principal
        TPNEnvironment.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // sdkKey is final so the runnable can capture it; the activity is read when the
                // runnable runs.
                connectToTapjoy(TPNEnvironment.getActivity(), sdkKey);
            }
        });
    }


    @Override
    public void cacheIncentivized(@NonNull final String placementId) {
        //Setando a Activity
        Tapjoy.setActivity(TPNEnvironment.getActivity());
        // The returned placement is bound to the shared incentivized listener, and map lookups and
        // callbacks both use the same placement name.
        final TJPlacement incentivizedAd = Tapjoy.getPlacement(placementId, incentivizedAdListener);
        // The video listener is attached before content is requested, so video events for this
        // placement reach the incentivized handlers.
        incentivizedAd.setVideoListener(incentivizedAdVideoListener);
        incentivizedAds.put(placementId, incentivizedAd);

        TPNEnvironment.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Connection is checked when the runnable runs. If it is not connected yet, no
                // content is requested and no wrapper event is sent, so the placement stays not
                // ready until it is cached again.
                if (Tapjoy.isConnected()) {
                    incentivizedAd.requestContent();
                } else {
                    Log.d(TAG, "Tapjoy SDK must finish connecting before requesting content.");
                }
            }
        });
    }


    @Override
    public void cacheInterstitial(String placementId) {
        //Setando a Activity
        Tapjoy.setActivity(TPNEnvironment.getActivity());
        // Same flow as the incentivized cache, but with the interstitial listeners and map.
        final TJPlacement interstitialAd = Tapjoy.getPlacement(placementId, interstitialAdListener);
        interstitialAd.setVideoListener(interstitialAdVideoListener);
        interstitialAds.put(placementId, interstitialAd);
        // requestContent() is called on the UI thread
        TPNEnvironment.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (Tapjoy.isConnected()) {
                    interstitialAd.requestContent();
                } else {
                    Log.d(TAG, "Tapjoy SDK must finish connecting before requesting content.");
                }
            }
        });
    }

    @Override
    public boolean hasInterstitialReady(String placementId) {
        TJPlacement interstitialAd = interstitialAds.get(placementId);
        // Ready only when the placement was cached and its content has loaded.
        return interstitialAd != null && interstitialAd.isContentReady();
    }

    @Override
    public void showIncentivized(@NonNull String placementId, String customData) {
        // Reset before the ready check, so the not-ready branch below always reports false.
        hasReward = false;
        if(hasIncentivizedReady(placementId)){
            // The map lookup cannot return null here because hasIncentivizedReady has just found
            // the placement.
            incentivizedAds.get(placementId).showContent();
        }else{
            // When nothing is ready, a close with no reward is sent at once, so the caller still
            // gets an end event. An uncached "bonus" gives notifyClosed("bonus", false).
            this.incentivizedWrapper.notifyClosed(placementId,hasReward);
        }


    }

    @Override
    public void showInterstitial(String placementId, String customData) {
        if(hasInterstitialReady(placementId)){
            interstitialAds.get(placementId).showContent();
        }else{
            // A placement that is not ready is reported as closed straight away instead of showing
            // anything.
            this.interstitialWrapper.notifyClosed(placementId);
        }

    }
    /*****Interstitial*****/
    private class InterstitialAdVideoListener implements TJPlacementVideoListener {


        @Override
        public void onVideoStart(TJPlacement placement) {
            TapjoyLog.i(TAG, "Interstitial video ad started");
        }

        @Override
        public void onVideoError(TJPlacement placement, String errorString) {
            TapjoyLog.i(TAG, "Interstitial video ad failed -- error: " + errorString);
            // A video error marks that placement unavailable by name.
            interstitialWrapper.notifyAvailabilityChanged(placement.getName(),false);
        }

        @Override
        public void onVideoComplete(TJPlacement placement) {
            TapjoyLog.i(TAG, "Interstitial video ad completed");

        }
    }

    private class InterstitialAdListener implements TJPlacementListener {
        @Override
        public void onRequestSuccess(TJPlacement placement) {
            TapjoyLog.i(TAG, "Request succeed");
            // A successful request without content is only logged; availability is reported only
            // from onContentReady or a failure.
            if (!placement.isContentAvailable()) {
                TapjoyLog.i(TAG, "No content available for placement "
                        + placement.getName());
            }
        }

        @Override
        public void onRequestFailure(TJPlacement placement, TJError error) {
            TapjoyLog.i(TAG, "Request failed -- error: " + error.message);
            // A failed request reports the placement as unavailable.
            interstitialWrapper.notifyAvailabilityChanged(placement.getName(),false);
        }

        @Override
        public void onContentReady(TJPlacement placement) {
            TapjoyLog.i(TAG, "Interstitial Ad is loaded and ready to be displayed");
            // Content is ready to show, which the wrapper receives as available for this placement
            // name.
            interstitialWrapper.notifyAvailabilityChanged(placement.getName(),true);
        }

        @Override
        public void onContentShow(TJPlacement placement) {
            TapjoyLog.i(TAG, "The content of Interstitial ad appeared");
        }

        @Override
        public void onContentDismiss(TJPlacement placement) {
            TapjoyLog.i(TAG, "The content of Interstitial ad disappeared");
            // Dismissal is the single close event for a shown interstitial.
            interstitialWrapper.notifyClosed(placement.getName());
        }

        @Override
        public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {

        }

        @Override
        public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {

        }
    }

    /**
     * Classe principal para vídeo Incentivized
     **/
    private class IncentivizedAdVideoListener implements TJPlacementVideoListener {


        @Override
        public void onVideoStart(TJPlacement placement) {
            TapjoyLog.i(TAG, "Incentivized video ad started");
        }

        @Override
        public void onVideoError(TJPlacement placement, String errorString) {
            TapjoyLog.i(TAG, "Incentivized video ad failed -- error: " + errorString);
            // Clearing the flag means a dismissal after a video error reports no reward.
            hasReward = false;
            incentivizedWrapper.notifyAvailabilityChanged(placement.getName(),false);
        }

        @Override
        public void onVideoComplete(TJPlacement placement) {
            TapjoyLog.i(TAG, "Incentivized video ad completed");
            // Completion grants the reward; the close is reported once, when the content is dismissed.
            hasReward = true;
        }
    }
    /**
     * Incentivized
     **/
    private class IncentivizedAdListener implements TJPlacementListener {
        @Override
        public void onRequestSuccess(TJPlacement placement) {
            TapjoyLog.i(TAG, "Request succeed");
            if (!placement.isContentAvailable()) {
                TapjoyLog.i(TAG, "No content available for placement "
                        + placement.getName());
            }
        }

        @Override
        public void onRequestFailure(TJPlacement placement, TJError error) {
            TapjoyLog.i(TAG, "Request failed -- error: " + error.message);
            // A failed request marks the incentivized placement unavailable.
            incentivizedWrapper.notifyAvailabilityChanged(placement.getName(),false);
        }

        @Override
        public void onContentReady(TJPlacement placement) {
            TapjoyLog.i(TAG, "Incentivized Ad is loaded and ready to be displayed");
            // Loaded content is reported as available, matching what hasIncentivizedReady will
            // then return.
            incentivizedWrapper.notifyAvailabilityChanged(placement.getName(),true);
        }

        @Override
        public void onContentShow(TJPlacement placement) {
            TapjoyLog.i(TAG, "The content of Incentivized ad appeared");
        }

        @Override
        public void onContentDismiss(TJPlacement placement) {
            TapjoyLog.i(TAG, "The content of Incentivized ad disappeared");
            // Reports the flag set during playback. For example, a completed video then a
            // dismissal gives notifyClosed(name, true). The flag stays set until the next
            // showIncentivized clears it.
            incentivizedWrapper.notifyClosed(placement.getName(),hasReward);
        }

        @Override
        public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {

        }

        @Override
        public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {

        }
    }

}
