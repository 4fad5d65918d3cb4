// Engine stand-in: JNLua's LuaState, on top of LuaJ, with the members the plugins call plus what the
// host needs (loading a script, the plugin searcher for require "plugin.<name>", and the queue of
// callbacks made from other threads). Stack indices are as in Lua: 1..top, negative from the top.
package com.naef.jnlua;

import android.os.Bundle;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LuaState {
    static {
        // The native half of plugin.tpnlibrarybase.LuaCallback.
        System.loadLibrary("luacallback");
    }

    /**
     * Every LuaJ standard library, luajava included, is open from construction here; a new JNLua
     * state has no libraries until openLibs or openLib is called.
     */
    private final Globals globals = JsePlatform.standardGlobals();
    private final Thread luaThread = Thread.currentThread();
    private final ConcurrentLinkedQueue<Runnable> queuedCalls = new ConcurrentLinkedQueue<>();
    private ArrayList<LuaValue> stack = new ArrayList<>();

    public LuaState() {
        LuaTable searchers = (LuaTable) globals.get("package").get("searchers");
        searchers.insert(2, new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue name) {
                Class<?> loader;
                try {
                    loader = Class.forName(name.checkjstring() + ".LuaLoader", true, LuaState.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    return valueOf("\n\tno class '" + name + ".LuaLoader'");
                }
                try {
                    return wrap((JavaFunction) loader.getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new LuaError(e.toString());
                }
            }
        });
    }

    // *** Host ***

    /** Compiles a chunk and pushes it as a function. */
    public void load(InputStream inputStream, String chunkname) {
        push(globals.load(inputStream, "@" + chunkname, "t", globals));
    }

    /** Calls the function below nargs arguments, leaving nresults results (-1: all). */
    public void call(int nargs, int nresults) {
        int base = stack.size() - nargs - 1;
        LuaValue function = stack.get(base);
        // A Lua error leaves this call as LuaJ's LuaError rather than JNLua's LuaRuntimeException,
        // and because setTop below is skipped, the function and its arguments stay on the stack,
        // unlike JNLua's protected call, which removes them.
        Varargs results = function.invoke(LuaValue.varargsOf(stack.subList(base + 1, stack.size()).toArray(new LuaValue[0])));
        setTop(base);
        int count = nresults < 0 ? results.narg() : nresults;
        for (int i = 1; i <= count; i++) {
            push(results.arg(i));
        }
    }

    /** Runs the callbacks that other threads made; returns how many ran. Call on the Lua thread. */
    public int runQueuedCalls() {
        int count = 0;
        for (Runnable call; (call = queuedCalls.poll()) != null; count++) {
            call.run();
        }
        return count;
    }

    /** Used by the native half of LuaCallback to keep the value at an index. */
    public LuaValue toLuaValue(int index) {
        return value(index);
    }

    /**
     * Used by the native half of LuaCallback: calls a kept function with the arguments converted,
     * or with the values on this stack when args is null. Off the Lua thread, the call is queued.
     */
    public void invokeFunction(LuaValue function, Object[] args) {
        if (Thread.currentThread() != luaThread) {
            queuedCalls.add(() -> invokeFunction(function, args));
            return;
        }
        LuaValue[] values = args == null ? stack.toArray(new LuaValue[0]) : new LuaValue[args.length];
        for (int i = 0; args != null && i < args.length; i++) {
            values[i] = toLua(args[i]);
        }
        function.invoke(LuaValue.varargsOf(values));
    }

    // *** Stack ***

    public int getTop() {
        return stack.size();
    }

    public void setTop(int index) {
        int top = absIndex(index);
        while (stack.size() > top) {
            stack.remove(stack.size() - 1);
        }
        while (stack.size() < top) {
            stack.add(LuaValue.NIL);
        }
    }

    public void pop(int count) {
        setTop(-count - 1);
    }

    public void pushNil() {
        push(LuaValue.NIL);
    }

    public void pushBoolean(boolean b) {
        push(LuaValue.valueOf(b));
    }

    public void pushNumber(double n) {
        push(LuaValue.valueOf(n));
    }

    public void pushInteger(int n) {
        push(LuaValue.valueOf(n));
    }

    public void pushString(String s) {
        push(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
    }

    public void pushJavaObject(Object object) {
        // Maps become tables, lists and arrays sequences, and other objects bare userdata with no
        // metatable; JNLua's default converter pushes a Map, List or array as a Java object whose
        // methods and fields Lua can reach, and a JavaFunction as a callable function, which toLua
        // here turns into userdata.
        push(toLua(object));
    }

    public void pushMapAsTable(Map<?, ?> map) {
        push(toLua(map));
    }

    public int pushModuleTable(ModuleFunction[] functions) {
        push(table(functions));
        return 1;
    }

    /** Makes a module of the functions, stores it as package.loaded[name] and global name, and pushes it. */
    public void register(String moduleName, NamedJavaFunction[] functions) {
        LuaTable module = table(functions);
        globals.get("package").get("loaded").set(moduleName, module);
        globals.set(moduleName, module);
        push(module);
    }

    public void getField(int index, String key) {
        push(value(index).get(key));
    }

    public void setField(int index, String key) {
        LuaValue table = value(index);
        LuaValue value = value(-1);
        pop(1);
        table.set(key, value);
    }

    public void rawGet(int index, int key) {
        push(value(index).rawget(key));
    }

    // *** Types ***

    public LuaType type(int index) {
        return isNone(index) ? null : LuaType.values()[value(index).type()];
    }

    public boolean isNone(int index) {
        int abs = absIndex(index);
        return abs < 1 || abs > stack.size();
    }

    public boolean isNil(int index) {
        return !isNone(index) && value(index).isnil();
    }

    public boolean isNoneOrNil(int index) {
        return isNone(index) || value(index).isnil();
    }

    public boolean isTable(int index) {
        return value(index).istable();
    }

    public boolean isString(int index) {
        return value(index).isstring();
    }

    public boolean toBoolean(int index) {
        return value(index).toboolean();
    }

    // *** Checks: a failure becomes a Lua error ***

    public void checkType(int index, LuaType type) {
        if (type(index) != type) {
            throw argError(index, type.displayText());
        }
    }

    public boolean checkBoolean(int index) {
        checkType(index, LuaType.BOOLEAN);
        return value(index).toboolean();
    }

    public boolean checkBoolean(int index, boolean defaultValue) {
        return isNoneOrNil(index) ? defaultValue : checkBoolean(index);
    }

    public double checkNumber(int index) {
        LuaValue number = value(index).tonumber();
        if (number.isnil()) {
            throw argError(index, "number");
        }
        return number.todouble();
    }

    public int checkInteger(int index) {
        return (int) checkNumber(index);
    }

    public String checkString(int index) {
        if (!isString(index)) {
            throw argError(index, "string");
        }
        return value(index).tojstring();
    }

    public String checkString(int index, String defaultValue) {
        return isNoneOrNil(index) ? defaultValue : checkString(index);
    }

    public byte[] checkBytes(int index) {
        if (!isString(index)) {
            throw argError(index, "string");
        }
        LuaString s = value(index).strvalue();
        byte[] bytes = new byte[s.length()];
        s.copyInto(0, bytes, 0, bytes.length);
        return bytes;
    }

    public <T> HashMap<String, T> checkStringKeysMap(int index, Class<T> valueType) {
        checkType(index, LuaType.TABLE);
        HashMap<String, T> map = new HashMap<>();
        LuaValue table = value(index);
        for (Varargs entry = table.next(LuaValue.NIL); !entry.arg1().isnil(); entry = table.next(entry.arg1())) {
            if (entry.arg1().type() != LuaValue.TSTRING) {
                throw argError(index, "table with string keys");
            }
            Object value = valueType == String.class && entry.arg(2).isstring() ? entry.arg(2).tojstring() : toJava(entry.arg(2));
            if (!valueType.isInstance(value)) {
                throw argError(index, "table of " + valueType.getSimpleName());
            }
            map.put(entry.arg1().tojstring(), valueType.cast(value));
        }
        return map;
    }

    /** Strings, numbers (as double), booleans, sequences of strings and nested tables. */
    public Bundle checkBundle(int index) {
        checkType(index, LuaType.TABLE);
        return toBundle(value(index));
    }

    // *** Conversions ***

    private static Bundle toBundle(LuaValue table) {
        Bundle bundle = new Bundle();
        for (Varargs entry = table.next(LuaValue.NIL); !entry.arg1().isnil(); entry = table.next(entry.arg1())) {
            String key = entry.arg1().tojstring();
            LuaValue value = entry.arg(2);
            if (value.type() == LuaValue.TSTRING) {
                bundle.putString(key, value.tojstring());
            } else if (value.isnumber()) {
                bundle.putDouble(key, value.todouble());
            } else if (value.isboolean()) {
                bundle.putBoolean(key, value.toboolean());
            } else if (value.istable() && value.length() > 0 && value.get(1).type() == LuaValue.TSTRING) {
                ArrayList<String> list = new ArrayList<>();
                for (int i = 1; i <= value.length(); i++) {
                    list.add(value.get(i).tojstring());
                }
                bundle.putStringArrayList(key, list);
            } else if (value.istable()) {
                bundle.putBundle(key, toBundle(value));
            }
        }
        return bundle;
    }

    private static Object toJava(LuaValue value) {
        switch (value.type()) {
            case LuaValue.TBOOLEAN:
                return value.toboolean();
            case LuaValue.TNUMBER:
                return value.todouble();
            case LuaValue.TSTRING:
                return value.tojstring();
            case LuaValue.TTABLE:
                Map<String, Object> map = new HashMap<>();
                for (Varargs entry = value.next(LuaValue.NIL); !entry.arg1().isnil(); entry = value.next(entry.arg1())) {
                    map.put(entry.arg1().tojstring(), toJava(entry.arg(2)));
                }
                return map;
            case LuaValue.TUSERDATA:
                return value.touserdata();
            default:
                return value.isnil() ? null : value;
        }
    }

    /** null to nil, Boolean, Number, String, byte[] to string, Map to table, List or array to a sequence. */
    static LuaValue toLua(Object object) {
        if (object == null) {
            return LuaValue.NIL;
        } else if (object instanceof LuaValue) {
            return (LuaValue) object;
        } else if (object instanceof Boolean) {
            return LuaValue.valueOf((Boolean) object);
        } else if (object instanceof Integer || object instanceof Long || object instanceof Short || object instanceof Byte) {
            long n = ((Number) object).longValue();
            return n == (int) n ? LuaValue.valueOf((int) n) : LuaValue.valueOf((double) n);
        } else if (object instanceof Number) {
            return LuaValue.valueOf(((Number) object).doubleValue());
        } else if (object instanceof CharSequence || object instanceof Character) {
            return LuaValue.valueOf(object.toString());
        } else if (object instanceof byte[]) {
            return LuaValue.valueOf((byte[]) object);
        } else if (object instanceof Map) {
            LuaTable table = new LuaTable();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                table.set(toLua(entry.getKey()), toLua(entry.getValue()));
            }
            return table;
        } else if (object instanceof List || object.getClass().isArray()) {
            LuaTable table = new LuaTable();
            Object[] items = object instanceof List ? ((List<?>) object).toArray() : null;
            int length = items != null ? items.length : Array.getLength(object);
            for (int i = 0; i < length; i++) {
                table.set(i + 1, toLua(items != null ? items[i] : Array.get(object, i)));
            }
            return table;
        }
        return LuaValue.userdataOf(object);
    }

    // *** Internals ***

    private LuaTable table(NamedJavaFunction[] functions) {
        LuaTable table = new LuaTable();
        for (NamedJavaFunction function : functions) {
            table.set(function.getName(), wrap(function));
        }
        return table;
    }

    /** Runs a Java function with its own stack; any exception it raises becomes a Lua error. */
    private LuaValue wrap(JavaFunction function) {
        return new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                ArrayList<LuaValue> callerStack = stack;
                stack = new ArrayList<>();
                try {
                    for (int i = 1; i <= args.narg(); i++) {
                        stack.add(args.arg(i));
                    }
                    int count = function.invoke(LuaState.this);
                    // As in the engine, the results are the top values: nil where the stack runs short.
                    while (stack.size() < count) {
                        stack.add(0, LuaValue.NIL);
                    }
                    return LuaValue.varargsOf(stack.subList(stack.size() - count, stack.size()).toArray(new LuaValue[0]));
                } catch (LuaError e) {
                    throw e;
                } catch (RuntimeException e) {
                    throw new LuaError(e.getMessage() != null ? e.getMessage() : e.toString());
                } finally {
                    stack = callerStack;
                }
            }
        };
    }

    private LuaError argError(int index, String expected) {
        String got = isNone(index) ? "no value" : value(index).typename();
        // A failed check raises LuaJ's LuaError here, not the LuaRuntimeException JNLua throws, so
        // plugin code catching LuaRuntimeException around a check call does not see it.
        return new LuaError("bad argument #" + index + " (" + expected + " expected, got " + got + ")");
    }

    private int absIndex(int index) {
        return index < 0 ? stack.size() + index + 1 : index;
    }

    private LuaValue value(int index) {
        return isNone(index) ? LuaValue.NIL : stack.get(absIndex(index) - 1);
    }

    private void push(LuaValue value) {
        stack.add(value);
    }
}
