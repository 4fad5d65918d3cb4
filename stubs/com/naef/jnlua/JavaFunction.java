// Engine stand-in (JNLua API on LuaJ): a Java function callable from Lua.
package com.naef.jnlua;

public interface JavaFunction {
    /** Arguments are at stack indices 1..n; returns how many values on top of the stack are results. */
    int invoke(LuaState L);
}
