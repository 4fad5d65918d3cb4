/*
 * Bridges incentivized ads between Lua and the TPNIncentivizedNetwork supplied at construction.
 * Lua calls cacheIncentivized and showIncentivized, which forward to the network, and registers
 * handlers through five CallbackFunction objects that the notify methods fire when the Java side
 * reports an event. Both load failure and a finished show go to the closed handler, told apart by
 * its third argument. The two-argument overloads are legacy forms that fill the missing error
 * details with null.
 */
package plugin.tpnads;

import android.content.SharedPreferences;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;

import plugin.tpnlibrarybase.CallbackFunction;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class IncentivizedWrapper implements WrapperBase, AvailabilityListener {
    private CallbackFunction closedCallback = new CallbackFunction("registerIncentivizedClosed");
    private CallbackFunction displayedCallback = new CallbackFunction("registerIncentivizedDisplayed");
    private CallbackFunction displayAdFailedCallback = new CallbackFunction("registerIncentivizedDisplayAdFailed");
    private CallbackFunction clickedCallback = new CallbackFunction("registerIncentivizedClicked");
    private CallbackFunction availabilityChangedCallback = new CallbackFunction("registerIncentivizedAvailabilityChanged");

    private TPNIncentivizedNetwork network;

    public IncentivizedWrapper(TPNIncentivizedNetwork network){
        this.network = network;
    }

    public void notifyFailed(String placementId) {
        // A failure reaches the closed handler as (placementId, false, false), while a real close
        // sends true in that third slot; no error details follow.
        this.closedCallback.callFunctionWith(placementId, false, false);
    }

    public void notifyClosed(String placementId, boolean complete, String errorString, String errorType) {
        // For example, notifyClosed("main", true, null, null) reaches the Lua handler as ("main",
        // true, true, nil, nil).
        this.closedCallback.callFunctionWith(placementId, complete, true, errorString, errorType);
    }

    public void notifyDisplayed(String placementId, String errorType) {
        this.displayedCallback.callFunctionWith(placementId, errorType);
    }

    public void notifyDisplayAdFailed(String placementId, String errorType) {
        this.displayAdFailedCallback.callFunctionWith(placementId, errorType);
    }

    public void notifyClicked(String placementId) {
        // The click is stored as impressionClicked in shared preferences before the Lua handler
        // gets the placement.
        SharedPreferences preferences = plugin.tpnlibrarybase.tpnpersistence.LuaLoader.getPreferences();
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("impressionClicked", true);
        editor.apply();

        this.clickedCallback.callFunctionWith(placementId);
    }

    @Override
    public void notifyAvailabilityChanged(String placementId, boolean isCached, String errorType) {
        // isCached is passed on as the availability flag: (placementId, isCached, errorType).
        this.availabilityChangedCallback.callFunctionWith(placementId, isCached, errorType);
    }

    // Legacy forms: availability without an error type, closed without error strings.
    @Deprecated
    public void notifyAvailabilityChanged(String placementId, boolean isCached) {
        notifyAvailabilityChanged(placementId, isCached, null);
    }

    @Deprecated
    public void notifyClosed(String placementId, boolean complete) {
        notifyClosed(placementId, complete, null, null);
    }

    @Override
    public void addFunctions(ArrayList<NamedJavaFunction> functions) {
        functions.add(new cacheIncentivizedFunction());
        functions.add(new showIncentivizedFunction());
        functions.add(this.closedCallback);
        functions.add(this.displayedCallback);
        functions.add(this.displayAdFailedCallback);
        functions.add(this.clickedCallback);
        functions.add(this.availabilityChangedCallback);
    }

    @Override
    public void discardReferences() {
        this.closedCallback.discard();
        this.displayedCallback.discard();
        this.displayAdFailedCallback.discard();
        this.clickedCallback.discard();
        this.availabilityChangedCallback.discard();
    }

    private class cacheIncentivizedFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "cacheIncentivized";
        }

        @Override
        public int invoke(LuaState lua) {
            // The placement is required here, unlike in showIncentivized; checkString raises a Lua
            // error when it is absent.
            String placementId = lua.checkString(1);
            network.cacheIncentivized(placementId);
            return 0;
        }
    }

    private class showIncentivizedFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "showIncentivized";
        }

        @Override
        public int invoke(LuaState lua) {
            // Both arguments are optional; an absent placement or custom data is passed to the
            // network as null.
            String placementId = null;
            if(!lua.isNone(1)) {
                placementId = lua.checkString(1);
            }

            String customData = null;
            if (!lua.isNone(2)) {
                customData = lua.checkString(2);
            }

            network.showIncentivized(placementId, customData);
            return 0;
        }
    }
}
