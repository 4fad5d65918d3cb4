/*
 * Bridges interstitial ads between Lua and the TPNInterstitialNetwork given at construction. Lua
 * gets three commands, of which only hasInterstitialReady returns a value, and seven
 * CallbackFunction objects through which it registers handlers that the notify methods later
 * invoke. Many deprecated notify overloads remain; each reduces to a current call or to the loaded
 * or availability handler with fewer values. discardReferences covers all seven callbacks.
 */
package plugin.tpnads;

import android.content.SharedPreferences;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;

import plugin.tpnlibrarybase.CallbackFunction;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class InterstitialWrapper implements WrapperBase, AvailabilityListener {
    private CallbackFunction loadedCallback = new CallbackFunction("registerInterstitialLoadedCallback");
    private CallbackFunction closedCallback = new CallbackFunction("registerInterstitialClosedCallback");
    private CallbackFunction displayedCallback = new CallbackFunction("registerInterstitialDisplayedCallback");
    private CallbackFunction displayAdFailedCallback = new CallbackFunction("registerInterstitialDisplayAdFailedCallback");
    private CallbackFunction invalidatedCallback = new CallbackFunction("registerInterstitialInvalidatedCallback");
    private CallbackFunction clickedCallback = new CallbackFunction("registerInterstitialClickedCallback");
    private CallbackFunction availabilityChangedCallback = new CallbackFunction("registerInterstitialAvailabilityChanged");

    private TPNInterstitialNetwork network;

    public InterstitialWrapper(TPNInterstitialNetwork network){
        this.network = network;
    }

    @Deprecated
    public void notifyLoaded(String placementId, boolean isLoaded) {
        // The order flips here: the loaded handler receives (isLoaded, placementId), the reverse
        // of this method's parameters.
        loadedCallback.callFunctionWith(isLoaded, placementId);
    }

    @Deprecated
    public void notifyInterstitialLoaded(boolean isCached, String placementId) {
        // A failed load drops the placement: notifyInterstitialLoaded(false, "main") reaches the
        // handler as (false, nil), while (true, "main") arrives as (true, "main").
        if (!isCached) {
            placementId = null;
        }
        notifyLoaded(placementId, isCached);
    }

    @Deprecated
    public void notifyInterstitialLoaded(boolean isCached) {
        // This form always reports a nil placement.
        notifyLoaded(null, isCached);
    }

    public void notifyClosed(String placementId, String errorString, String errorType) {
        closedCallback.callFunctionWith(placementId, errorString, errorType);
    }

    public void notifyDisplayed(String placementId, String errorType) {
        displayedCallback.callFunctionWith(placementId, errorType);
    }

    public void notifyDisplayAdFailed(String placementId, String errorType) {
        displayAdFailedCallback.callFunctionWith(placementId, errorType);
    }

    @Deprecated
    public void notifyInterstitialClosed() {
        // Legacy form; the closed handler receives three nils.
        notifyClosed(null, null, null);
    }

    public void notifyClicked() {
        // The click is stored as impressionClicked in shared preferences before the Lua handler is
        // called with no arguments.
        SharedPreferences preferences = plugin.tpnlibrarybase.tpnpersistence.LuaLoader.getPreferences();
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("impressionClicked", true);
        editor.apply();

        clickedCallback.callFunctionWith();
    }

    @Override
    public void notifyAvailabilityChanged(String placementId, boolean isCached, String errorType) {
        // The handler receives (placementId, isCached, errorType).
        availabilityChangedCallback.callFunctionWith(placementId, isCached, errorType);
    }

    // Legacy forms: availability without an error type, closed without error strings.
    @Deprecated
    public void notifyAvailabilityChanged(String placementId, boolean isCached) {
        notifyAvailabilityChanged(placementId, isCached, null);
    }

    @Deprecated
    public void notifyClosed(String placementId) {
        // Legacy form; the closed handler gets nil error details.
        notifyClosed(placementId, null, null);
    }

    @Deprecated
    public void notifyInterstitialInvalidated(String placementId){
        // Invalidation goes to the availability handler as (placementId, false) with no error
        // type, so Lua sees it as the ad becoming unavailable.
        availabilityChangedCallback.callFunctionWith(placementId, false);
    }

    @Deprecated
    public void notifyInterstitialInvalidated(){
        // Reports invalidation with a nil placement.
        notifyInterstitialInvalidated(null);
    }

    @Override
    public void addFunctions(ArrayList<NamedJavaFunction> functions) {
        functions.add(new showInterstitialFunction());
        functions.add(new cacheInterstitialFunction());
        functions.add(new hasInterstitialReadyFunction());
        functions.add(loadedCallback);
        functions.add(closedCallback);
        functions.add(displayedCallback);
        functions.add(clickedCallback);
        functions.add(invalidatedCallback);
        functions.add(availabilityChangedCallback);
        functions.add(displayAdFailedCallback);
    }

    @Override
    public void discardReferences() {
        loadedCallback.discard();
        closedCallback.discard();
        displayedCallback.discard();
        displayAdFailedCallback.discard();
        clickedCallback.discard();
        invalidatedCallback.discard();
        availabilityChangedCallback.discard();
    }

    private class showInterstitialFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "showInterstitial";
        }

        @Override
        public int invoke(LuaState L) {
            // Both arguments are optional; an absent placement or custom data is passed to the
            // network as null.
            String placementId = null;
            if (!L.isNone(1)) {
                placementId = L.checkString(1);
            }
            String customData = null;
            if (!L.isNone(2)) {
                customData = L.checkString(2);
            }
            network.showInterstitial(placementId, customData);
            return 0;
        }
    }

    private class cacheInterstitialFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "cacheInterstitial";
        }

        @Override
        public int invoke(LuaState L) {
            // An absent placement is passed to the network as null.
            String placementId = null;
            if(!L.isNone(1)) {
                placementId = L.checkString(1);
            }
            network.cacheInterstitial(placementId);
            return 0;
        }
    }

    private class hasInterstitialReadyFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "hasInterstitialReady";
        }

        @Override
        public int invoke(LuaState L) {
            String placementId = null;
            if(!L.isNone(1)) {
                placementId = L.checkString(1);
            }
            // The network's answer is pushed as a Lua boolean and invoke returns 1, so Lua
            // receives it as the call's single result.
            L.pushBoolean(network.hasInterstitialReady(placementId));
            return 1;
        }
    }
}
