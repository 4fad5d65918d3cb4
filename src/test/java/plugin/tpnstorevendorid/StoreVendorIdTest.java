/*
 * Checks that the tpnstorevendorid Lua module's getId gives a non-empty id, and the same id again
 * when called a second time from inside its first callback.
 */
package plugin.tpnstorevendorid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.LuaHost;

@RunWith(RobolectricTestRunner.class)
public class StoreVendorIdTest {
    private final LuaHost host = new LuaHost();

    @Test
    public void getIdGivesTheSameIdEachTime() {
        host.run("local v = require 'plugin.tpnstorevendorid'\n"
                + "v.getId(function(ok, id) first = {ok, id} v.getId(function(ok, id) second = {ok, id} end) end)");
        host.pump(100, 5000);
        host.run("assert(first[1] == true and #first[2] > 0 and second[1] == true and second[2] == first[2])");
    }
}
