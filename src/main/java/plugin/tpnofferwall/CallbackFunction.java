/*
 * Lets Lua register one function through invoke, then lets Java call it later with any arguments;
 * after discard, later calls do nothing.
 */
package plugin.tpnofferwall;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import plugin.tpnlibrarybase.LuaCallback;
import plugin.tpnlibrarybase.TPNRuntime;

public class CallbackFunction implements NamedJavaFunction {

	private LuaCallback callback;
	protected String name;

	public CallbackFunction(String name) {
		this.name = name;
	}

	@Override
	public int invoke(final LuaState luaState) {
		// Cutting the stack to one slot drops extra arguments, so index 1 is the only value
		// type-checked and stored.
		luaState.setTop(1);
		luaState.checkType(1, LuaType.FUNCTION);

		// Each call replaces any function stored earlier.
		callback = LuaCallback.fromLua(luaState, 1);
		return 0;
	}

	@Override
	public String getName() {
		return name;
	}

	private void invokeWith(final Object[] args) {
		LuaCallback callback = this.callback;
		if (callback != null) {
			callback.invokeWithArray(args);
		}
	}

	public void discard() {
		callback = null;
	}
	
	@Deprecated
	public void callFunction(TPNRuntime runtime, Object... args) {
		invokeWith(args);
	}

	public void callFunctionWith(Object... args) {
		invokeWith(args);
	}
}
