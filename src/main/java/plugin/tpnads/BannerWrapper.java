/*
 * Exposes banner ads to Lua: four commands forward to the TPNBannerNetwork passed in, and six
 * CallbackFunction objects let Lua register handlers that the notify methods later fire.
 * Availability changes arrive through the AvailabilityListener interface and go straight to the
 * availability handler. Click, expand and collapse notices carry no arguments, while displayed and
 * display-failed pass the placement and error type. discardReferences covers all six callbacks.
 */
package plugin.tpnads;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;

import plugin.tpnlibrarybase.CallbackFunction;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class BannerWrapper implements WrapperBase, AvailabilityListener {
    private CallbackFunction availabilityChangedCallback = new CallbackFunction("registerBannerAvailabilityChanged");
    private CallbackFunction clickedCallback = new CallbackFunction("registerBannerClickedCallback");
    private CallbackFunction expandAdCallback = new CallbackFunction("registerBannerExpandAdCallback");
    private CallbackFunction collapseAdCallback = new CallbackFunction("registerBannerCollapseAdCallback");
    private CallbackFunction displayedAdCallback = new CallbackFunction("registerBannerDisplayedAdCallback");
    private CallbackFunction displayAdFailedCallback = new CallbackFunction("registerBannerDisplayAdFailedCallback");

    private TPNBannerNetwork network;

    public BannerWrapper(TPNBannerNetwork network){
        this.network = network;
    }

    @Override
    public void notifyAvailabilityChanged(String placementId, boolean isAvailable, String errorType) {
        // The handler receives (placementId, isAvailable, errorType) in the listener's own order.
        this.availabilityChangedCallback.callFunctionWith(placementId, isAvailable, errorType);
    }

    public void notifyClicked() {
        // Banner clicks only fire the Lua handler; unlike the click paths of the other wrappers,
        // no impressionClicked flag is stored.
        this.clickedCallback.callFunctionWith();
    }

    public void notifyExpandAd() {
        this.expandAdCallback.callFunctionWith();
    }

    public void notifyCollapseAd() {
        this.collapseAdCallback.callFunctionWith();
    }

    public void notifyDisplayedAd(String placementId, String errorType) {
        this.displayedAdCallback.callFunctionWith(placementId, errorType);
    }

    public void notifyDisplayAdFailed(String placementId, String errorType) {
        this.displayAdFailedCallback.callFunctionWith(placementId, errorType);
    }

    @Override
    public void addFunctions(ArrayList<NamedJavaFunction> functions) {
        // Commands and callback registrars are mixed in one list; each CallbackFunction is a
        // NamedJavaFunction Lua calls to register its handler.
        functions.add(new showBannerFunction());
        functions.add(new destroyBannerFunction());
        functions.add(this.availabilityChangedCallback);
        functions.add(this.clickedCallback);
        functions.add(this.expandAdCallback);
        functions.add(this.collapseAdCallback);
        functions.add(new setupBanner());
        functions.add(new enableBanner());
        functions.add(this.displayedAdCallback);
        functions.add(this.displayAdFailedCallback);
    }

    @Override
    public void discardReferences() {
        this.availabilityChangedCallback.discard();
        this.clickedCallback.discard();
        this.expandAdCallback.discard();
        this.collapseAdCallback.discard();
        this.displayedAdCallback.discard();
        this.displayAdFailedCallback.discard();
    }

    private class showBannerFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "showBanner";
        }

        @Override
        public int invoke(LuaState lua) {
            // The position is optional; when argument 1 is absent, null is passed to the network.
            String position = null;
            if (!lua.isNone(1)) {
                position = lua.checkString(1);
            }
            network.showBanner(position);
            return 0;
        }
    }

    private class destroyBannerFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "destroyBanner";
        }

        @Override
        public int invoke(LuaState lua) {
            network.destroyBanner();
            return 0;
        }
    }

    private class setupBanner implements NamedJavaFunction {
        @Override
        public String getName() {
            return "setupBanner";
        }

        @Override
        public int invoke(LuaState lua) {
            // The id is optional and stays null when argument 1 is absent.
            String id = null;

            if (!lua.isNone(1)) {
                id = lua.checkString(1);
            }
            // Width and height are required; checkInteger raises a Lua error when either is
            // missing or not an integer, so setupBanner never reaches the network without a size.
            int w = lua.checkInteger(2);
            int h = lua.checkInteger(3);

            network.setupBanner(id, w, h);
            return 0;
        }
    }

    private class enableBanner implements NamedJavaFunction {
        @Override
        public String getName() {
            return "enableBanner";
        }

        @Override
        public int invoke(LuaState lua) {
            network.enableBanner();
            return 0;
        }
    }
}
