/*
 * Lets Lua hand over a function under a fixed name, then lets Java code call that stored function
 * later with any arguments.
 */
package plugin.tpnlibrarybase;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

public class CallbackFunction implements NamedJavaFunction{
    private LuaCallback callback;
    protected String name;

    public CallbackFunction (String name) {
        this.name = name;
    }

    /**
     * setTop(1) drops extra Lua arguments, or pads with nil when there are none, so only argument
     * 1 is checked as a function. Each call replaces the stored callback, and the method returns
     * no Lua values.
     */
    @Override
    public int invoke(LuaState L) {
        if (L.getTop() != 1) {
            L.setTop(1);
        }

        L.checkType(1, LuaType.FUNCTION);
        callback = LuaCallback.fromLua(L, 1);

        return 0;
    }
    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Does nothing before a function has been registered or after discard().
     */
    private void invokeWith(Object[] args) {
        if (callback != null) {
            callback.invokeWithArray(args);
        }
    }

    @Deprecated
    public void callFunction(TPNRuntime runtime, Object... args) {
        invokeWith(args);
    }

    public void callFunctionWith(Object... args) {
        invokeWith(args);
    }

    public void discard() {
        callback = null;
    }
}
