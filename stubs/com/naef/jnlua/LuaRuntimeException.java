// Engine stand-in (JNLua API on LuaJ): raised in a Java function, it reaches Lua as an error.
package com.naef.jnlua;

public class LuaRuntimeException extends RuntimeException {
    public LuaRuntimeException(String message) {
        super(message);
    }
}
