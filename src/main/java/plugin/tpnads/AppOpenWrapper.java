/*
 * Connects app-open ads to Lua in both directions. addFunctions exposes three commands that
 * forward to the TPNAppOpenNetwork given at construction, plus four CallbackFunction objects
 * through which Lua registers handlers; the notify methods, called from the Java side, invoke
 * those handlers. Availability changes are accepted through AvailabilityListener but are not
 * passed on to Lua. discardReferences has each of the four callbacks discard what it holds.
 */
package plugin.tpnads;

import android.content.SharedPreferences;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;

import plugin.tpnlibrarybase.CallbackFunction;

public final class AppOpenWrapper implements WrapperBase, AvailabilityListener {
    private CallbackFunction closedCallback = new CallbackFunction("registerAppOpenClosedCallback");
    private CallbackFunction displayedCallback = new CallbackFunction("registerAppOpenDisplayedCallback");
    private CallbackFunction displayAdFailedCallback = new CallbackFunction("registerAppOpenDisplayAdFailedCallback");
    private CallbackFunction clickedCallback = new CallbackFunction("registerAppOpenClickedCallback");
    private TPNAppOpenNetwork network;

    public AppOpenWrapper(TPNAppOpenNetwork network){
        this.network = network;
    }

    @Override
    public void notifyAvailabilityChanged(String placementId, boolean isAvailable, String errorType) {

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
    public void notifyAppOpenClosed() {
        // Legacy form without placement or error details; the closed handler receives three nils.
        notifyClosed(null, null, null);
    }

    public void notifyClicked() {
        // The click is recorded in shared preferences before the Lua handler runs; apply updates
        // the in-memory preferences at once and writes to disk in the background.
        SharedPreferences preferences = plugin.tpnlibrarybase.tpnpersistence.LuaLoader.getPreferences();
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("impressionClicked", true);
        editor.apply();

        clickedCallback.callFunctionWith();
    }

    @Override
    public void addFunctions(ArrayList<NamedJavaFunction> functions) {
        // Each CallbackFunction added below is itself a NamedJavaFunction, so Lua calls it to
        // register its handler.
        functions.add(new setupAppOpenPlacementId());
        functions.add(new enableAppOpen());
        functions.add(new showAppOpen());
        functions.add(closedCallback);
        functions.add(displayedCallback);
        functions.add(displayAdFailedCallback);
        functions.add(clickedCallback);
    }

    @Override
    public void discardReferences() {
        closedCallback.discard();
        displayedCallback.discard();
        displayAdFailedCallback.discard();
        clickedCallback.discard();
    }

    private class setupAppOpenPlacementId implements NamedJavaFunction {
        @Override
        public String getName() {
            return "setupAppOpenPlacementId";
        }

        @Override
        public int invoke(LuaState lua) {
            // Both arguments are optional: an absent id becomes null and an absent autoShow
            // becomes false. An explicit nil is not "none", so checkString or checkBoolean raise
            // on it.
            String id = !lua.isNone(1) ? lua.checkString(1) : null;
            boolean autoShow = !lua.isNone(2) ? lua.checkBoolean(2) : false;
            network.setupAppOpenAdUnitId(id, autoShow);
            return 0;
        }
    }

    private class enableAppOpen implements NamedJavaFunction {
        @Override
        public String getName() {
            return "enableAppOpen";
        }

        @Override
        public int invoke(LuaState lua) {
            network.enableAppOpen();
            return 0;
        }
    }

    private class showAppOpen implements NamedJavaFunction {
        @Override
        public String getName() {
            return "showAppOpen";
        }

        @Override
        public int invoke(LuaState lua) {
            network.showAppOpen();
            return 0;
        }
    }
}
