// The start: runs the Lua script named by -Dlua.script under the host, then pumps until nothing has
// happened for two seconds (at most thirty). Android log lines are printed too.
package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RunScript {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        LuaHost host = new LuaHost();
        host.runFile(System.getProperty("lua.script"));
        host.pump(2000, 30000);
    }
}
