/*
 * Drives the tpnofferwall Lua module, logging each availability change as true or false and each
 * close as paid plus the balance in the Lua table log. connect runs before every test, so every
 * expected log starts with false;true. expect compares the log joined with semicolons.
 */
package plugin.tpnofferwall;

import com.tapjoy.Tapjoy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.LuaHost;

@RunWith(RobolectricTestRunner.class)
public class OfferwallTest {
    private final LuaHost host = new LuaHost();

    @Before
    public void connect() {
        host.run("ow = require 'plugin.tpnofferwall' log = {}\n"
                + "ow.init('key', 'Offerwall')\n"
                + "w = ow.getInstanceWrapper()\n"
                + "w.registerOfferwallAvailabilityChanged(function(ready) log[#log + 1] = tostring(ready) end)\n"
                + "w.registerOfferwallClosed(function(balance) log[#log + 1] = 'paid ' .. balance end)");
        host.pump(100, 5000);
    }

    private void expect(String log) {
        host.run("local got = table.concat(log, ';') assert(got == '" + log + "', got)");
    }

    @Test
    public void initConnectsAndRequestsThePlacementAndAnEmptyKeyLeavesItDisabled() {
        expect("false;true");
        // The module is enabled after connect; a second init with an empty key must leave it
        // disabled.
        host.run("assert(ow.isEnabled()) ow.init('', 'Offerwall')");
        host.pump(100, 5000);
        host.run("assert(ow.isEnabled() == false)");
    }

    @Test
    public void closingTheShownOfferwallPaysTheEarnedBalanceAndRequestingLoadsAnother() {
        host.run("ow.showContent()");
        host.pump(100, 5000);
        host.run("ow.requestOfferwall('Offerwall')");
        host.pump(100, 5000);
        // Showing adds false and paid 10; the new request adds false then true.
        expect("false;true;false;paid 10;false;true");
    }

    @Test
    public void closingWithAZeroBalancePaysNothing() {
        // Dismissing directly, with nothing earned, adds no paid entry.
        OfferwallPlacement.getInstance().onContentDismiss(Tapjoy.getPlacement("Offerwall", OfferwallPlacement.getInstance()));
        host.pump(100, 5000);
        expect("false;true");
    }

    @Test
    public void aRewardRequestFromContentReachesTheInAppMessageCallback() {
        host.run("ow.setInAppMessageCallback(function(currency, amount) got = currency .. amount end)");
        // A reward request of 5 coins must reach the Lua callback as currency and amount.
        OfferwallPlacement.getInstance().onRewardRequest(Tapjoy.getPlacement("Offerwall", OfferwallPlacement.getInstance()), null, "coins", 5);
        host.pump(100, 5000);
        host.run("assert(got == 'coins5')");
    }
}
