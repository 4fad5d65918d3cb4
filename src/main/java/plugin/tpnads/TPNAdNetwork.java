/*
 * Base for an ad network exposed to Lua: calling the object with a library name registers a Lua
 * module built by getLuaMethods, which combines fixed entries, three CallbackFunction objects and
 * whatever the WrapperBase list filled by the subclass's addWrappers contributes. The Lua init
 * entry registers this object as an activity listener and hands the Lua table, as a Bundle, to the
 * subclass init. Subclasses report events through the notify methods, which forward to the
 * callbacks Lua registered. onDestroy drops those callbacks and asks each wrapper to discard its
 * own. Consent calls go to the GoogleCMP singleton.
 */
package plugin.tpnads;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;
import java.util.HashMap;

import plugin.consent.management.platform.GoogleCMP;
import plugin.tpnlibrarybase.CallbackFunction;
import plugin.tpnlibrarybase.LuaCallback;
import plugin.tpnlibrarybase.TPNActivityListener;
import plugin.tpnlibrarybase.TPNEnvironmentBase;

public abstract class TPNAdNetwork implements JavaFunction, TPNActivityListener
{
    /**
     * Each of these three is added to the Lua module as a function of its own in getLuaMethods;
     * the notify methods call through them, and discardReferences releases them.
     */
    private CallbackFunction blockInterfaceCallback		= new CallbackFunction("registerBlockInterface");
    private CallbackFunction adRevenueCallback			= new CallbackFunction("registerAdRevenue");
    private CallbackFunction initCallback				= new CallbackFunction("registerInitCallback");

    /**
     * Set by registerVideoCallbacks and cleared by discardReferences, so both stay null until Lua
     * registers them; the notify methods check for that.
     */
    private LuaCallback videoStartedCallback			= null;
    private LuaCallback videoEndedCallback				= null;

    /**
     * Static, so they are shared by every instance of every subclass. The latest
     * googleCMPRequestConsent or googleCMPStatus call from Lua replaces the callback for all of
     * them, and discardReferences leaves these two set.
     */
    public static		  LuaCallback googleCMPRequestConsentCallback = null;
    public static		  LuaCallback googleCMPStatusCallback = null;

    /**
     * Created anew by each getLuaMethods call just before addWrappers runs, so subclasses add
     * their wrappers to it from there.
     */
    protected ArrayList<WrapperBase>				wrappers			= null;

    // *** Abstract Methods ***

    protected abstract void addWrappers();
    /**
     * Called from the Lua init entry after this object is registered as an activity listener; data
     * is the Lua table converted to a Bundle.
     */
    protected abstract void init(Bundle data);
    /**
     * GoogleCMP reports its result through the lambda, which forwards the value to the static Lua
     * callback only if one is set.
     */
    protected void googleCMPRequestConsent() {
        GoogleCMP.getInstance().googleCMPRequestConsent(value -> {
            if (googleCMPRequestConsentCallback != null) googleCMPRequestConsentCallback.invokeWithLove(value);
        });
    }
    protected void googleCMPChangeConsent() { GoogleCMP.getInstance().googleCMPChangeConsent(); }
    protected void googleCMPReset() { GoogleCMP.getInstance().googleCMPReset(); }
    protected void googleCMPStatus() {
        GoogleCMP.getInstance().googleCMPStatus(value -> {
            if (googleCMPStatusCallback != null) googleCMPStatusCallback.invokeWithLove(value);
        });
    }
    protected void googleCMPEnableDebugGeographyEEA(boolean enable) { GoogleCMP.getInstance().googleCMPEnableDebugGeographyEEA(enable); }
    /**
     * Default for networks without a debugger: it only logs the concrete class name, and a
     * subclass can override it.
     */
    protected void showMediationDebugger() { Log.d("TPNAdNetwork", getClass().getName() + " has no mediation debugger"); }

    // *** Overriden Methods ***

    protected void backKeyPressed()
    {
    }

    // *** Implemented Methods ***

    @Override
    public void onDestroy() {
        discardReferences();
    }

    protected void notifyBlockInterface()
    {
        blockInterfaceCallback.callFunctionWith();
    }

    protected void notifyVideoStarted()
    {
        if (videoStartedCallback != null)
            videoStartedCallback.invokeWithLove();
    }

    protected void notifyVideoEnded()
    {
        if (videoEndedCallback != null)
            videoEndedCallback.invokeWithLove();
    }

    protected void notifyAdRevenue(HashMap<String, Object> data)
    {
        adRevenueCallback.callFunctionWith(data);
    }

    protected void notifyInitComplete()
    {
        initCallback.callFunctionWith();
    }

    /**
     * Releases the three CallbackFunction objects and clears the video callbacks, then lets each
     * wrapper release its own references; the static consent callbacks are not touched.
     */
    protected void discardReferences()
    {
        blockInterfaceCallback.discard();
        adRevenueCallback.discard();
        initCallback.discard();

        videoStartedCallback	= null;
        videoEndedCallback		= null;

        for (WrapperBase current : wrappers) {
            current.discardReferences();
        }
    }

    // *** Classes ***

    private class initFunction implements NamedJavaFunction
    {
        @Override
        public int invoke(LuaState pState)
        {
            // Raises a Lua argument error unless argument 1 is a table, before anything is
            // registered or initialised.
            pState.checkType(1, LuaType.TABLE);

            Bundle data = pState.checkBundle(1);

            TPNEnvironmentBase.registerActivityListeners(TPNAdNetwork.this);

            TPNAdNetwork.this.init(data);

            return 0;
        }

        @Override
        public String getName()
        {
            return "init";
        }
    }

    private class showMediationDebuggerFunction implements NamedJavaFunction
    {
        @Override
        public int invoke(LuaState pState)
        {
            TPNAdNetwork.this.showMediationDebugger();

            return 0;
        }

        @Override
        public String getName()
        {
            return "showMediationDebugger";
        }
    }

    private class registerVideoCallbacksFunction implements NamedJavaFunction
    {
        @Override
        public int invoke(LuaState pState)
        {
            // setTop(2) pads missing arguments with nil and drops extras, so a call with one
            // function fails the second checkType.
            pState.setTop(2);

            pState.checkType(1, LuaType.FUNCTION);
            pState.checkType(2, LuaType.FUNCTION);

            // Both callbacks are replaced together; any earlier pair is dropped.
            TPNAdNetwork.this.videoStartedCallback = LuaCallback.fromLua(pState, 1);
            TPNAdNetwork.this.videoEndedCallback = LuaCallback.fromLua(pState, 2);

            return 0;
        }

        @Override
        public String getName()
        {
            return "registerVideoCallbacks";
        }
    }

    private class backKeyPressedFunction implements NamedJavaFunction
    {
        @Override
        public int invoke(LuaState pState)
        {
            TPNAdNetwork.this.backKeyPressed();

            return 0;
        }

        @Override
        public String getName()
        {
            return "backKeyPressed";
        }
    }

    private class googleCMPRequestConsentFunction implements NamedJavaFunction
    {
        @Override
        public int invoke(LuaState pState)
        {
            // Trims or pads the stack to exactly one argument, so checkType looks only at the
            // callback.
            pState.setTop(1);

            pState.checkType(1, LuaType.FUNCTION);

            TPNEnvironmentBase.registerActivityListeners(TPNAdNetwork.this);

            // Stored before the request starts, so a result GoogleCMP reports straight away still
            // finds the callback.
            TPNAdNetwork.googleCMPRequestConsentCallback = LuaCallback.fromLua(pState, 1);

            TPNAdNetwork.this.googleCMPRequestConsent();

            return 0;
        }

        @Override
        public String getName()
        {
            return "googleCMPRequestConsent";
        }
    }

    private class googleCMPResetFunction implements NamedJavaFunction
    {
        @Override
        public int invoke(LuaState pState)
        {
            // Each consent entry registers this object as an activity listener first, including
            // those that take no callback.
            TPNEnvironmentBase.registerActivityListeners(TPNAdNetwork.this);

            TPNAdNetwork.this.googleCMPReset();

            return 0;
        }

        @Override
        public String getName()
        {
            return "googleCMPReset";
        }
    }

    private class googleCMPChangeConsentFunction implements NamedJavaFunction
    {
        @Override
        public int invoke(LuaState pState)
        {
            TPNEnvironmentBase.registerActivityListeners(TPNAdNetwork.this);

            TPNAdNetwork.this.googleCMPChangeConsent();

            return 0;
        }

        @Override
        public String getName()
        {
            return "googleCMPChangeConsent";
        }
    }

    private class googleCMPStatusFunction implements NamedJavaFunction
    {
        @Override
        public int invoke(LuaState pState)
        {
            pState.setTop(1);

            pState.checkType(1, LuaType.FUNCTION);

            TPNEnvironmentBase.registerActivityListeners(TPNAdNetwork.this);

            TPNAdNetwork.googleCMPStatusCallback = LuaCallback.fromLua(pState, 1);

            TPNAdNetwork.this.googleCMPStatus();

            return 0;
        }

        @Override
        public String getName()
        {
            return "googleCMPStatus";
        }
    }

    private class googleCMPEnableDebugGeographyEEAFunction implements NamedJavaFunction
    {
        @Override
        public int invoke(LuaState pState)
        {
            // An absent or nil argument counts as false.
            boolean enable = pState.checkBoolean(1, false);

            TPNEnvironmentBase.registerActivityListeners(TPNAdNetwork.this);

            TPNAdNetwork.this.googleCMPEnableDebugGeographyEEA(enable);

            return 0;
        }

        @Override
        public String getName()
        {
            return "googleCMPEnableDebugGeographyEEA";
        }
    }

    // *** Methods ***

    @Override
    public int invoke(LuaState pState)
    {
        // The module is registered under the name Lua passes as argument 1.
        String libName = pState.checkString(1);

        ArrayList<NamedJavaFunction> functions = getLuaMethods();

        pState.register(libName, functions.toArray(new NamedJavaFunction[functions.size()]));

        // register leaves the module table on the stack, and returning 1 hands it back to Lua.
        return 1;
    }

    /**
     * Builds a new list on each call, with new function objects and new wrappers; a subclass can
     * override it to add entries.
     */
    protected ArrayList<NamedJavaFunction> getLuaMethods() {
        ArrayList<NamedJavaFunction> result = new ArrayList<>();

        result.add(new initFunction());
        result.add(new showMediationDebuggerFunction());

        result.add(blockInterfaceCallback);

        result.add(new registerVideoCallbacksFunction());
        result.add(new backKeyPressedFunction());

        result.add(adRevenueCallback);
        result.add(initCallback);

        result.add(new googleCMPRequestConsentFunction());
        result.add(new googleCMPResetFunction());
        result.add(new googleCMPChangeConsentFunction());
        result.add(new googleCMPStatusFunction());
        result.add(new googleCMPEnableDebugGeographyEEAFunction());

        // Recreated here, so addWrappers always starts from an empty list, and these wrappers are
        // the ones discardReferences later releases.
        wrappers = new ArrayList<>();

        addWrappers();

        // Each wrapper receives the list so it can contribute its own Lua functions after the base
        // entries.
        for (WrapperBase current : wrappers) {
            current.addFunctions(result);
        }

        return result;
    }

    /**
     * Empty defaults, so a subclass overrides only the lifecycle events it uses; onDestroy is the
     * only one the base class acts on.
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
