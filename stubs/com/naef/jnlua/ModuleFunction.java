// Engine stand-in (JNLua API on LuaJ): one entry of a module table.
package com.naef.jnlua;

public class ModuleFunction implements NamedJavaFunction {
    private final String name;
    private final JavaFunction function;

    public ModuleFunction(String name, JavaFunction function) {
        this.name = name;
        this.function = function;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int invoke(LuaState L) {
        return function.invoke(L);
    }
}
