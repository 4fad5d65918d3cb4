/*
 * Exercises the host and the TPN library together under Robolectric. Each test gets a new LuaHost,
 * whose GameActivity is already set up, and drives Lua scripts, Java callbacks, runtime events and
 * activity callbacks through it. The tests cover requiring plugin modules, calling a Lua function
 * from another thread, buffering runtime events until a dispatcher exists, and delivering
 * lifecycle, activity and permission results to registered listeners.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.ModuleFunction;
import com.naef.jnlua.NamedJavaFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import br.com.draderex.tpnlibrary.TPNEnvironment;
import plugin.tpnlibrarybase.CallbackFunction;
import plugin.tpnlibrarybase.LuaCallback;
import plugin.tpnlibrarybase.RuntimeEvent;
import plugin.tpnlibrarybase.TPNActivityListener;
import plugin.tpnlibrarybase.TPNPermissionListener;

@RunWith(RobolectricTestRunner.class)
public class HostTest {
    /**
     * A field initializer, so every test method gets its own host, since JUnit creates one test
     * instance per method.
     */
    private final LuaHost host = new LuaHost();

    @Test
    public void requireLoadsPluginLuaLoader() {
        // Also checks that a second require returns the cached module and that requiring an
        // unknown plugin raises an error.
        host.run("local m = require 'plugin.consent.management.platform'\n"
                + "assert(type(m.getConsentStatus) == 'function')\n"
                + "assert(require 'plugin.consent.management.platform' == m)\n"
                + "assert(not pcall(require, 'plugin.nosuchplugin'))");
    }

    @Test
    public void callbackReceivesConvertedValuesAndOtherThreadsAreQueued() throws Exception {
        CallbackFunction callback = new CallbackFunction("set");
        // test.set, called from Lua, hands the callback the Lua function it will later call.
        host.lua.register("test", new NamedJavaFunction[]{callback});
        host.run("test.set(function(...) n = select('#', ...); got = {...} end)");
        // Nine values, the first nil, sent from a thread other than the one running Lua.
        Thread other = new Thread(() -> callback.callFunctionWith(null, true, 2.5, 7, "s", "b\0y".getBytes(),
                Collections.singletonMap("k", 1), Arrays.asList("x", "y"), new int[]{4, 5}));
        other.start();
        other.join();
        // The call from the other thread is only queued and has not run yet.
        host.run("assert(n == nil)");
        // The pump's step runs the queued Lua calls.
        host.pump(100, 5000);
        // n == 9 shows the leading nil still counts. Bytes become a string that keeps its zero
        // byte, the map becomes a keyed table, and the list and int array become 1-based
        // sequences.
        host.run("assert(n == 9 and got[1] == nil and got[2] == true and got[3] == 2.5 and got[4] == 7)\n"
                + "assert(got[5] == 's' and got[6] == 'b\\0y' and got[7].k == 1)\n"
                + "assert(got[8][2] == 'y' and got[9][1] == 4 and #got[9] == 2)");
    }

    @Test
    public void runtimeEventsAreBufferedUntilADispatcherIsSetThenReplayedInOrder() {
        // With no dispatcher set, the two events that follow are kept until one is set.
        TPNEnvironment.changeRuntimeEventDispatcher(null);
        for (String name : new String[]{"first", "second"}) {
            TPNEnvironment.dispatchRuntimeEvent(new RuntimeEvent(name));
        }
        JavaFunction setDispatcher = L -> {
            TPNEnvironment.changeRuntimeEventDispatcher(LuaCallback.fromLua(L, 1));
            return 0;
        };
        host.lua.register("events", new NamedJavaFunction[]{new ModuleFunction("set", setDispatcher)});
        // Setting the dispatcher replays the buffered events in order before the script reaches
        // its assert.
        host.run("names = {} events.set(function(e) names[#names + 1] = e.name end)\n"
                + "assert(table.concat(names, ',') == 'first,second')");
        // A dispatcher is set now, so this event reaches Lua directly.
        TPNEnvironment.dispatchRuntimeEvent(new RuntimeEvent("third"));
        host.run("assert(names[3] == 'third')");
    }

    @Test
    public void lifecycleActivityResultsAndPermissionResultsReachListeners() {
        List<String> calls = new ArrayList<>();
        RecordingListener listener = new RecordingListener(calls);
        TPNPermissionListener permissionListener = (code, permissions, results) -> calls.add("permission " + code + " " + results[0]);
        TPNEnvironment.registerActivityListeners(listener);
        TPNEnvironment.registerPermissionListeners(permissionListener);
        // Create, start and resume already ran in LuaHost's constructor, before the listener was
        // registered, so the first call recorded is pause.
        host.controller.pause().stop();
        // Goes through the activity to TPNEnvironment.onActivityResult and then to the listener.
        shadowOf(host.activity).callOnActivityResult(7, -1, new Intent("x"));
        // 0 is PackageManager.PERMISSION_GRANTED, recorded as "permission 9 0".
        host.activity.onRequestPermissionsResult(9, new String[]{"p"}, new int[]{0});
        host.controller.destroy();
        TPNEnvironment.unregisterActivityListeners(listener);
        TPNEnvironment.unregisterPermissionListeners(permissionListener);
        // Stop comes after pause, and destroy comes last, after the activity and permission
        // results.
        assertEquals(Arrays.asList("pause", "stop", "result 7 -1 x", "permission 9 0", "destroy"), calls);
    }

    /**
     * Records each callback as a short string so the test can compare the order with a single
     * list.
     */
    public static class RecordingListener implements TPNActivityListener {
        private final List<String> calls;

        public RecordingListener(List<String> calls) {
            this.calls = calls;
        }

        public void onCreate() { calls.add("create"); }
        public void onStart() { calls.add("start"); }
        public void onStop() { calls.add("stop"); }
        public void onPause() { calls.add("pause"); }
        public void onResume() { calls.add("resume"); }
        public void onDestroy() { calls.add("destroy"); }
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            calls.add("result " + requestCode + " " + resultCode + " " + data.getAction());
        }
    }
}
