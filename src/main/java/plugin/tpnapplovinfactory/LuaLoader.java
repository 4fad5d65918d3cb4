package plugin.tpnapplovinfactory;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.ModuleFunction;

/**
 * Implements the AppLovin plugin's module table.
 */

public class LuaLoader implements JavaFunction {

	/**
	 * Per loader instance, names run TPNAppLovin-0, TPNAppLovin-1, and so on, and never repeat.
	 */
	private int currentId = 0;

	private int newInstance(LuaState L) {
		// Each call creates a new ad network instance with a unique name.
		String libname = "TPNAppLovin-" + currentId;

		currentId++;

		AdNetwork adnet = new AdNetwork();

		// The name is pushed first so it is on the Lua stack when the network is invoked.
		L.pushString(libname);
		adnet.invoke(L);
		return 1;
	}

	@Override
	public int invoke(LuaState L) {
		return L.pushModuleTable(
				new ModuleFunction[]{
						new ModuleFunction("new", new JavaFunction() {
							@Override
							public int invoke(LuaState L) {
								return newInstance(L);
							}
						}),
				}
		);
	}
}
