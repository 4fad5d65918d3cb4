/*
 * Holds a lazily created shared map from order id to Purchase, filled by GoogleIAP as purchases
 * are reported and emptied when its activity is destroyed.
 */
package plugin.tpngoogleiap;

import com.android.billingclient.api.Purchase;

import java.util.HashMap;

public class PurchasesCache {

    private HashMap<String, Purchase> purchases;

    private static PurchasesCache instance;

    public static PurchasesCache getInstance() {
        if (instance == null) {
            instance = new PurchasesCache();
        }

        return instance;
    }

    public PurchasesCache() {
        purchases = new HashMap<>();
    }

    /**
     * A purchase whose order id is already present replaces the earlier entry.
     */
    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getOrderId(), purchase);
    }

    public Object getPurchase(String id) {
        return purchases.get(id);
    }

    void clear() {
        purchases.clear();
    }
}
