/*
 * Declares the event notifications and Lua registration hooks that Wrapper provides to the
 * listeners and LuaLoader.
 */
package plugin.tpnofferwall;

import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;

public interface WrapperBase {
	void notifyClosed(int balance);
	void notifyAvailabilityChanged(boolean newAvailability);

	void addFunctions(ArrayList<NamedJavaFunction> luaMethods);
	void discardReferences();
}
