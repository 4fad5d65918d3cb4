package plugin.consent.management.platform;

import android.util.Log;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.ModuleFunction;

import plugin.tpnlibrarybase.LuaCallback;

/**
 * Implements the Lua interface for the consent management plugin.
 */
@SuppressWarnings({ "unused", "RedundantSuppression" })
public class LuaLoader implements JavaFunction {

	final String TAG = "TPNGoogleCMP";
	
	/**
	 * Creates a new Lua interface to this plugin.
	 */
	@SuppressWarnings("unused")
	public LuaLoader() {
	}

	/**
	 * Invoked by Lua when user requires this plugin.
	 * @param L Reference to the Lua state for the current Corona runtime.
	 * @return Returns the result of pushing the module table onto the Lua stack.
	 */
	@Override
	public int invoke(LuaState L) {
		// These names form the Lua-visible API; renaming one breaks Lua scripts that call it.
		return L.pushModuleTable(new ModuleFunction[]{
				new ModuleFunction("requestConsent", this::requestConsent),
				new ModuleFunction("getConsentStatus", this::getConsentStatus),
				new ModuleFunction("setDebugMode", this::setDebugMode),

				new ModuleFunction("init", this::init)
		});
	}

	/**
	 * This method is to set debug mode
	 * @param L the Lua state; argument 1 is the debug flag
	 * @return 0
	 */
	public int setDebugMode(LuaState L){

		// An absent argument falls back to false, which turns the EEA debug geography off.
		boolean enable = L.checkBoolean(1, false);

		Log.d(TAG, "setDebugMode enable debug: " + enable);

		GoogleCMP.getInstance().googleCMPEnableDebugGeographyEEA(enable);

		return 0;
	}

	/**
	 * This method is to check the consent status of the user AND retrieve the result in a table
	 * @param L the Lua state; argument 1 is the callback
	 * @return 0
	 */
	public int getConsentStatus(LuaState L) {
		Log.d(TAG, "getConsentStatus");

		// Argument 1 must be a Lua function; the result table arrives later, after this call has
		// returned.
		LuaCallback luaCallback = LuaCallback.fromLua(L, 1);

		// Call Google CMP method
		GoogleCMP.getInstance().googleCMPStatus(luaCallback::invokeWith);

		// Pushes no return values; results reach Lua only through the callback.
		return 0;
	}

	/**
	 * This method is to request consent of the user AND retrieve the result in a table
	 * @param L the Lua state; argument 1 is the callback
	 * @return 0
	 */
	public int requestConsent(LuaState L) {
		Log.d(TAG, "requestConsent");

		// The callback is invoked once, with either the form outcome or the info-update error.
		LuaCallback luaCallback = LuaCallback.fromLua(L, 1);

		// Call Google CMP method
		GoogleCMP.getInstance().googleCMPRequestConsent(luaCallback::invokeWith);

		return 0;
	}

	public int init(LuaState L) {
		

		return 0;
	}

}
