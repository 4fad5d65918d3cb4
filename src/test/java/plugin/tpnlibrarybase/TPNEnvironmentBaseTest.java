/*
 * Tests TPNEnvironment's listener registry and launch-notification dispatch directly from Java.
 * Activity and permission registrations draw request codes from one shared sequence. Changes to
 * the listener list made inside a callback take effect only after that dispatch ends. A launch
 * notification's type is checked before the runtime dispatcher is called.
 */
package plugin.tpnlibrarybase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import br.com.draderex.tpnlibrary.TPNEnvironment;
import host.HostTest;
import host.LuaHost;

@RunWith(RobolectricTestRunner.class)
public class TPNEnvironmentBaseTest {
    private final LuaHost host = new LuaHost();

    @Test
    public void activityAndPermissionRegistrationsGetDistinctRequestCodes() {
        TPNActivityListener listener = new HostTest.RecordingListener(new ArrayList<>());
        TPNPermissionListener permissionListener = (code, permissions, results) -> { };
        int first = TPNEnvironment.registerActivityListeners(listener);
        int second = TPNEnvironment.registerPermissionListeners(permissionListener);
        int third = TPNEnvironment.registerActivityListeners(listener);
        TPNEnvironment.unregisterActivityListeners(listener);
        TPNEnvironment.unregisterPermissionListeners(permissionListener);
        // Codes run in sequence across both kinds: activity code n is followed by permission code
        // n + 1 and the next activity code n + 2.
        assertEquals(Arrays.asList(first + 1, first + 2), Arrays.asList(second, third));
    }

    @Test
    public void registrationsDuringIterationTakeEffectAfterTheLoop() {
        List<String> calls = new ArrayList<>();
        TPNActivityListener late = new HostTest.RecordingListener(calls);
        TPNActivityListener registering = new HostTest.RecordingListener(new ArrayList<>()) {
            @Override
            public void onPause() {
                // Changing the list inside onPause must not let late receive this same pause, as
                // the empty calls list shows.
                TPNEnvironment.registerActivityListeners(late);
                TPNEnvironment.unregisterActivityListeners(this);
            }
        };
        TPNEnvironment.registerActivityListeners(registering);
        host.controller.pause();
        assertEquals(Arrays.asList(), calls);
        // late, registered during the pause, hears the stop; it is unregistered before destroy, so
        // its list ends at stop.
        host.controller.stop();
        TPNEnvironment.unregisterActivityListeners(late);
        host.controller.destroy();
        assertEquals(Arrays.asList("stop"), calls);
    }

    @Test
    public void launchNotificationOfAnUnknownTypeThrowsBeforeDispatching() {
        List<Object> events = new ArrayList<>();
        TPNEnvironment.changeRuntimeEventDispatcher(new Callback() {
            public void invokeWith(Object... args) { events.addAll(Arrays.asList(args)); }
            public void invokeWithLove(Object... args) { }
            public void invokeWithArray(Object[] args) { }
        });
        // Type 2 throws before reaching the dispatcher, so the list holds only the type 1 event
        // that follows, a map with type remote.
        assertThrows(RuntimeException.class, () -> TPNEnvironment.dispatchLaunchNotificationEvent(new DataNotification(2, "{}", "m")));
        TPNEnvironment.dispatchLaunchNotificationEvent(new DataNotification(1, "{}", "m"));
        assertEquals(1, events.size());
        assertEquals("remote", ((Map<?, ?>) events.get(0)).get("type"));
    }
}
