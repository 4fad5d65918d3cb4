/*
 * Tests the tpnsingular Lua module by reading what was logged under the Singular tag, which
 * received joins. The setup initializes with both keys and unsets every global property, so each
 * test starts with none set.
 */
package plugin.tpnsingular;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import host.LuaHost;

@RunWith(RobolectricTestRunner.class)
public class SingularTest {
    private final LuaHost host = new LuaHost();

    /** What the Singular stand-in received, one call a line. */
    public static String received() {
        StringBuilder text = new StringBuilder();
        // The log also holds lines from init and earlier calls, so the tests check with contains.
        ShadowLog.getLogsForTag("Singular").forEach(item -> text.append(item.msg).append('\n'));
        return text.toString();
    }

    @Before
    public void initAndClearProperties() {
        host.run("s = require 'plugin.tpnsingular'\n"
                + "assert(s.init('key', 'secret') == true)\n"
                + "for k in pairs(s.getGlobalProperties()) do s.unsetGlobalProperty(k) end");
    }

    @Test
    public void initNeedsBothKeys() {
        host.run("assert(s.isInitialized() == true)\n"
                + "assert(not pcall(s.init, 'key'))\n"
                + "assert(s.init('', 'secret') == false and s.isInitialized() == false)");
    }

    @Test
    public void setAndUnsetUserId() {
        host.run("s.setUserId('u7') s.unsetUserId()");
        assertTrue(received().contains("setCustomUserId u7\nunsetCustomUserId u7\n"));
    }

    @Test
    public void logEventSendsTheTableAsJson() {
        host.run("s.logEvent('level_up', {level = 3})");
        assertTrue(received().contains("eventJSON level_up {\"level\":3}: true"));
    }

    @Test
    public void logPurchaseWithoutCachedPurchaseSendsProductFields() {
        host.run("s.logPurchase('gems', 1.99, 'USD', 'tx1', 'false')");
        // With no cached purchase for tx1, revenue goes out with sku, name, category iap, quantity
        // 1 and price.
        assertTrue(received().contains("revenue USD 1.99 sku=gems name=gems category=iap quantity=1 price=1.99: true"));
    }

    @Test
    public void logAdRevenue() {
        host.run("s.logAdRevenue({revenue = 0.01, networkName = 'AppLovin', adFormat = 'INTER', adUnitId = 'u1', adLocation = 'menu'})");
        // The currency is expected as USD and adPlatform repeats networkName.
        assertTrue(received().contains("adRevenue {adPlatform=AppLovin, currency=USD, revenue=0.01, networkName=AppLovin, "
                + "adType=INTER, adUnitId=u1, adPlacementName=menu}: true"));
    }

    @Test
    public void globalPropertiesSetGetUnset() {
        host.run("assert(s.setGlobalProperty('k', nil) and s.setGlobalProperty('a', '1'))\n"
                + "assert(s.getGlobalProperties().a == '1')\n"
                + "s.unsetGlobalProperty('a') s.unsetGlobalProperty('k')\n"
                + "assert(next(s.getGlobalProperties()) == nil)");
        // A nil value is accepted and passed on as null.
        assertTrue(received().contains("setGlobalProperty k=null"));
    }

    @Test
    public void aSixthGlobalPropertyIsRefused() {
        host.run("for i = 1, 5 do assert(s.setGlobalProperty('p' .. i, 'v')) end\n"
                + "assert(s.setGlobalProperty('p6', 'v') == false and s.getGlobalProperties().p6 == nil)\n"
                + "assert(s.setGlobalProperty('p1', 'w') and s.getGlobalProperties().p1 == 'w')");
    }
}
