/*
 * Wraps a Lua function captured by native code and gives Java methods that forward arguments to
 * it. The wrapper is built only through fromLua, and its native reference is released when the
 * wrapper is collected.
 */
package plugin.tpnlibrarybase;

import com.naef.jnlua.LuaState;

public class LuaCallback implements Callback {

    private long loveLuaCallback = 0;
    /**
     * This guardian object is reachable only through its LuaCallback, so its finalizer runs once
     * the wrapper is unreachable. It releases the native reference while holding the wrapper's
     * lock.
     */
    private final Object finalizeGuardian = new Object() {
        protected void finalize() {
            synchronized (LuaCallback.this) {
                releaseLuaCallback();
            }
        }
    };

    private LuaCallback() {}

    /**
     * The constructor is private, so this factory is the only way to build a wrapper. It captures
     * the Lua value at index on L's stack without checking its type.
     */
    public static LuaCallback fromLua(LuaState L, int index) {
        LuaCallback callback = new LuaCallback();
        callback.setLuaCallbackFromLua(L, index);
        return callback;
    }

    private native void setLuaCallbackFromLua(LuaState L, int index);
    private native void releaseLuaCallback();

    private native void internalLoveInvokeWith(Object[] args);
    private native void internalLuaInvokeWith(LuaState L);

    /**
     * invokeWith, invokeWithLove and invokeWithArray all end in internalLoveInvokeWith with the
     * same argument array.
     */
    @Override
    public void invokeWith(Object... args) {
        invokeWithArray(args);
    }

    @Override
    public void invokeWithLove(Object... args) {
        internalLoveInvokeWith(args);
    }

    @Override
    public void invokeWithArray(Object[] args) {
        internalLoveInvokeWith(args);
    }
}
