/*
 * Publishes a Lua module with two functions. init does nothing. setInAppMessageCallback stores a
 * Lua callback in InAppMessageButtonListener's static field, so later in-app button clicks are
 * reported to Lua.
 */
package plugin.firebase_messaging;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.ModuleFunction;

import plugin.tpnlibrarybase.LuaCallback;

@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction
{
    @Override
    public int invoke(LuaState L)
    {
        ModuleFunction[] luaFunctions = new ModuleFunction[]
                {
                        new ModuleFunction("init", new JavaFunction()
                        {
                            @Override
                            public int invoke(LuaState L)
                            {
                                return init(L);
                            }
                        }),
                        new ModuleFunction("setInAppMessageCallback", new JavaFunction()
                        {
                            @Override
                            public int invoke(LuaState L)
                            {
                                return setInAppMessageCallback(L);
                            }
                        })
                };

        return L.pushModuleTable(luaFunctions);
    }

    private int setInAppMessageCallback(LuaState L)
    {
        // No type check is made here; whatever LuaCallback.fromLua builds from argument 1 replaces
        // any earlier callback for all later clicks.
        InAppMessageButtonListener.inAppMessageCallback = LuaCallback.fromLua(L, 1);
        return 0;
    }

    private int init(LuaState L)
    {
        return 0;
    }
}
