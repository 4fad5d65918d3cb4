/*
 * Bundles three Lua callback registrations for offerwall events and exposes them as a named Lua
 * library. invoke registers the functions under the name at stack index 1, Lua stores its handlers
 * through them, and the notify methods, called from the Tapjoy listeners, forward events to those
 * handlers.
 */
package plugin.tpnofferwall;

import android.util.Log;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;

public final class Wrapper implements WrapperBase, JavaFunction {

	private plugin.tpnlibrarybase.CallbackFunction availabilityChangedCallback;
	private plugin.tpnlibrarybase.CallbackFunction clickedCallback;
	private plugin.tpnlibrarybase.CallbackFunction closedCallback;

	private LuaLoader luaLoader;

	public Wrapper(LuaLoader luaLoader) {
		closedCallback = new plugin.tpnlibrarybase.CallbackFunction("registerOfferwallClosed");
		clickedCallback = new plugin.tpnlibrarybase.CallbackFunction("registerOfferwallClicked");
		availabilityChangedCallback = new plugin.tpnlibrarybase.CallbackFunction("registerOfferwallAvailabilityChanged");


		this.luaLoader = luaLoader;
	}

	@Override
	public void notifyClosed(final int balance) {
		Log.i("TPNOFFERWALL", String.format("at notifyClosed : balance %d", balance));

		// The balance is the amount OfferwallCurrencyBalance has just spent.
		closedCallback.callFunctionWith(balance);
	}

	@Override
	public void notifyAvailabilityChanged(final boolean newAvailability) {
		Log.i("TPNOFFERWALL", String.format("at notifyAvailabilityChanged : newAvailability %s", String.valueOf(newAvailability)));

		availabilityChangedCallback.callFunctionWith(newAvailability);
	}

	@Override
	public void addFunctions(ArrayList<NamedJavaFunction> luaMethods) {
		Log.i("TPNOFFERWALL", "at addFunctions");

		// The names given in the constructor, e.g. registerOfferwallClosed, become the Lua
		// function names.
		luaMethods.add(closedCallback);
		luaMethods.add(clickedCallback);
		luaMethods.add(availabilityChangedCallback);
	}

	@Override
	public void discardReferences() {
		Log.i("TPNOFFERWALL", "at discardReferences");

		closedCallback.discard();
		clickedCallback.discard();
		availabilityChangedCallback.discard();
	}

	@Override
	public int invoke(LuaState L) {
		Log.i("TPNOFFERWALL", "at invoke");

		final String libName = L.checkString(1);
		ArrayList<NamedJavaFunction> luaFuncs = getLuaMethods();
		// Registers a fresh list built by getLuaMethods; returning 1 tells Lua to take one stack
		// value as the result.
		L.register(libName, luaFuncs.toArray(new NamedJavaFunction[luaFuncs.size()]));
		return 1;
	}

	protected ArrayList<NamedJavaFunction> getLuaMethods() {
		Log.i("TPNOFFERWALL", "at getLuaMethods");
		ArrayList<NamedJavaFunction> luaMethods = new ArrayList<NamedJavaFunction>();
		addFunctions(luaMethods);
		return luaMethods;
	}
}
