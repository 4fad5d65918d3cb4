/*
 * Checks that Singular's logPurchase, given an order id held in the Google IAP PurchasesCache,
 * sends that cached purchase instead of product fields, read from the log that
 * SingularTest.received collects.
 */
package plugin.tpngoogleiap;

import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.LuaHost;
import plugin.tpnsingular.SingularTest;

@RunWith(RobolectricTestRunner.class)
public class CachedPurchaseTest {
    private final LuaHost host = new LuaHost();

    @Test
    public void singularLogPurchaseSendsTheCachedPurchase() throws Exception {
        PurchasesCache.getInstance().addPurchase(new Purchase("{\"orderId\":\"GPA.1\"}", "sig"));
        try {
            host.run("local s = require 'plugin.tpnsingular'\n"
                    + "s.init('key', 'secret')\n"
                    + "s.logPurchase('gems', 1.99, 'USD', 'GPA.1', 'false')");
        } finally {
            // Clearing in finally keeps the singleton cache from carrying this purchase into other
            // tests even when the Lua call throws.
            PurchasesCache.getInstance().clear();
        }
        String received = SingularTest.received();
        assertTrue(received, received.contains("revenue USD 1.99 purchase=Purchase{\"orderId\":\"GPA.1\"} {"));
        assertTrue(received, received.contains("store_transaction_id=GPA.1") && received.contains("pn=gems"));
    }
}
