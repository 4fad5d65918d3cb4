/*
 * Connects Google Play Billing to a plugin callback: init builds a single BillingClient whose
 * update listener turns each purchase result into a "storeTransaction" event for the module
 * listener and acknowledges completed purchases. Loading products, buying, consuming, restoring
 * and checking pending purchases each start an asynchronous Play Billing query and do their work
 * inside its response listener, so results arrive later through callbacks rather than as return
 * values. init must run before the other operations, because they use the billing client and
 * module listener it sets. Purchases reported by the update listener or by the pending check are
 * also stored in the shared PurchasesCache, which onDestroy clears while ending the connection.
 */
package plugin.tpngoogleiap;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import br.com.draderex.tpnlibrary.TPNEnvironment;
import br.com.draderex.tpnlibrary.DraderexIAP;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import plugin.tpnlibrarybase.Callback;
import plugin.tpnlibrarybase.TPNActivityListener;

/**
 * Serves as the DraderexIAP store implementation and registers itself for activity lifecycle
 * calls, so onDestroy can tear down the billing connection.
 */
public class GoogleIAP implements TPNActivityListener, DraderexIAP {
    /**
     * Receives every storeTransaction event, successful or failed, and is replaced on each init
     * call.
     */
    private Callback moduleListener;
    private PurchasesUpdatedListener purchasesListener;
    /**
     * Null until init runs and again after onDestroy; init checks this to decide whether to build
     * a new client.
     */
    private BillingClient billingClient;

    public GoogleIAP() {
        TPNEnvironment.registerActivityListeners(this);
    }

    /**
     * Stores the listener on every call but builds the client only when none exists, so a second
     * call just sends later events to the new listener.
     */
    public void init(final Callback moduleListener, String sharedSecret) {
        this.moduleListener = moduleListener;
        if (billingClient != null) {
            return;
        }

        // Receives the outcome of billing flows launched by purchase(), one list of purchases per
        // update.
        purchasesListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    if (list != null) {
                        for (final Purchase purchase : list) {
                            // Each purchase is reported and cached before any acknowledgement,
                            // whatever its state, so pending purchases also reach the module
                            // listener with state "pending" but are not acknowledged.
                            handlePurchase(purchase);

                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                // Already acknowledged purchases are still reported above but skip
                                // the acknowledge call.
                                if (!purchase.isAcknowledged()) {

                                    AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();


                                    billingClient.acknowledgePurchase(
                                            params, new AcknowledgePurchaseResponseListener() {
                                                @Override
                                                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                                    Log.d(TAG, String.format("Purchase acknowledged: %s %s", purchase.getOrderId(), purchase.getSkus().get(0)));
                                                }
                                            });
                                }
                            }
                        }
                    } else {
                        Log.i(TAG, "Empty Purchase? No Processing Necessary");
                    }

                } else {
                    // Any non-OK code, a user cancel included, becomes a "failed" storeTransaction
                    // that carries the code.
                    handleFailure(billingResult);
                }
            }
        };

        // Pending purchases are enabled on the client, which is why the update listener can see
        // PENDING states; the flow is tied to the current activity from TPNEnvironment.
        billingClient = BillingClient.newBuilder(TPNEnvironment.getActivity()).setListener(purchasesListener).enablePendingPurchases().build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

    }

    @Override
    public void loadProducts(ArrayList<String> products, final Callback callback) {
        // With no client there is nothing to query, so the callback is never invoked in this case.
        if (billingClient == null) {
            Log.e(TAG, "Error retrieving product list: Billing Client is not initialized!");
            return;
        }

        // Shared by the in-app and subscription queries; each response invokes the callback
        ProductDetailsResponseListener listener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    // Go through all returned products
                    ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

                    // Products without a one-time offer, such as subscriptions, map to null and
                    // are left out of items.
                    for (ProductDetails details : productDetailsList) {
                        Map<String, Object> item = productDetailsToMap(details);
                        if (item != null) items.add(item);
                    }

                    // The two invocations are independent: neither carries the other query's
                    // items, and their order depends on which response arrives first.
                    callback.invokeWithLove(new HashMap<String, Object>() {{
                        put("products", items);
                    }});
                } else {
                    // A failed query is only logged and does not invoke the callback.
                    Log.e(TAG, "Error retrieving product list! Error Code " + billingResult.getResponseCode() + " - " + billingResult.getDebugMessage());
                }
            }
        };


        // For Inapp Products
        List<QueryProductDetailsParams.Product> inappList = new ArrayList<>();
        // The caller gives no type per id, so every id is queried once as INAPP here and again as
        // SUBS below.
        for (String product : products) {
            inappList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(product)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
            );
        }

        QueryProductDetailsParams inappQueryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(inappList)
                        .build();

        billingClient.queryProductDetailsAsync(inappQueryProductDetailsParams, listener);

        // For Subscription Products
        List<QueryProductDetailsParams.Product> subsList = new ArrayList<>();
        for (String product : products) {
            subsList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(product)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
            );
        }

        QueryProductDetailsParams subsQueryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(subsList)
                        .build();

        billingClient.queryProductDetailsAsync(subsQueryProductDetailsParams, listener);

    }

    /**
     * Looks up the single product of the given type, then launches the billing flow with its
     * details; the result of the flow reaches purchasesListener from init, not this method.
     */
    private void purchase(final String productId, final String productType) {
        ProductDetailsResponseListener listener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The query names exactly one product, so only the first entry is used.
                    ProductDetails productDetails = productDetailsList.get(0);

                    BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build();
                    // Start the purchase flow
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(Collections.singletonList(productDetailsParams))
                            .build();

                    billingClient.launchBillingFlow(TPNEnvironment.getActivity(), billingFlowParams);
                } else {
                    Log.e(TAG, "Error retrieving product '" + productId + "'! Error Code " + billingResult.getResponseCode() + " - " + billingResult.getDebugMessage());
                }
            }
        };


        QueryProductDetailsParams.Product product =
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(productType)
                        .build();

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(Collections.singletonList(product))
                        .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);
    }

    /**
     * Buys a one-time product through the shared lookup-then-launch helper.
     */
    @Override
    public void purchase(final String productId) {
        purchase(productId,BillingClient.ProductType.INAPP);
    }

    /**
     * Same helper as purchase, but the id is looked up as a subscription.
     */
    @Override
    public void purchaseSubscription(String productId) {
        purchase(productId,BillingClient.ProductType.SUBS);
    }

    /**
     * Consumes at most one owned in-app purchase of the product so it can be bought again; the
     * purchase token comes from a fresh purchases query.
     */
    @Override
    public void consumePurchase(final String productId) {
        // Get the latest purchase of the product
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase purchase : purchases) {
                        // A purchase can list several product ids; a match on any of them selects
                        // it.
                        if (!purchase.getProducts().contains(productId))
                            continue;

                        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                        ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {
                                // A successful consume sends nothing to the module listener.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                } else {
                                    // For a generic ERROR, consumePurchase runs again, which
                                    // repeats the purchases query from the start instead of
                                    // resending the same consume, and keeps doing so while ERROR
                                    // comes back.
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                                        // Try to consume again.
                                        consumePurchase(productId);
                                    } else {
                                        Log.e(TAG, "Error consuming product '" + productId + "'! Error Code " + billingResult.getResponseCode() + " - " + billingResult.getDebugMessage());
                                    }
                                }
                            }
                        };

                        billingClient.consumeAsync(consumeParams, consumeResponseListener);
                        // Stops after the first matching purchase, so one call consumes one
                        // purchase.
                        break;
                    }
                } else {
                    Log.e(TAG, "Error retrieving latest purchase of product '" + productId + "'! Error Code " + billingResult.getResponseCode() + " - " + billingResult.getDebugMessage());
                }
            }
        };

        billingClient.queryPurchasesAsync(queryPurchasesParams, purchasesResponseListener);
    }

    @Override
    public void finishTransaction(Map transaction) {
    }

    /**
     * Reports every owned in-app purchase with its state forced to "restored"; the two-argument
     * handlePurchase is used, so these are neither cached nor acknowledged, and subscriptions are
     * not queried.
     */
    @Override
    public void restore() {
        // Restore all previous purchases
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Handle the result
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase, "restored");
                    }
                } else {
                    Log.e(TAG, "Error retrieving restoring purchases! Error Code " + billingResult.getResponseCode() + " - " + billingResult.getDebugMessage());
                }
            }
        };
        billingClient.queryPurchasesAsync(queryPurchasesParams, purchasesResponseListener);
    }

    @Override
    public void checkPendingTransactions() {
        // Handle and acknowledge purchased but unacknowledged in-app purchases
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                // Pending purchases and already acknowledged ones are skipped entirely here.
                for (final Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        if (!purchase.isAcknowledged()) {

                            // Reported and cached before the acknowledgement is sent, in the same
                            // order as in purchasesListener.
                            handlePurchase(purchase);

                            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();


                            billingClient.acknowledgePurchase(
                                    params, new AcknowledgePurchaseResponseListener() {
                                        @Override
                                        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                            Log.d(TAG, String.format("Purchase acknowledged: %s %s", purchase.getOrderId(), purchase.getProducts().get(0)));
                                        }
                                    });
                        }
                    }
                }
            }
        };
        billingClient.queryPurchasesAsync(queryPurchasesParams, purchasesResponseListener);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
        // Clearing the fields lets a later init build a fresh client instead of returning early on
        // the old one.
        PurchasesCache.getInstance().clear();
        if (billingClient != null) {
            billingClient.endConnection();
        }
        billingClient = null;
        purchasesListener = null;
        moduleListener = null;
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private static final String TAG = "GoogleIAP";

    /**
     * Returns null when the product has no one-time offer; price is micros divided by one million,
     * e.g. 1990000 micros gives 1.99, while priceAmountMicros keeps the raw long.
     */
    private Map<String, Object> productDetailsToMap(ProductDetails productDetails) {
        final ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
        if (offerDetails == null) {
            return null;
        }

        HashMap<String, Object> map = new HashMap<>();
        map.put("title", productDetails.getTitle());
        map.put("description", productDetails.getDescription());
        map.put("price", (double) offerDetails.getPriceAmountMicros() / 1000000);
        map.put("localizedPrice", offerDetails.getFormattedPrice());
        map.put("productIdentifier", productDetails.getProductId());
        map.put("priceAmountMicros", offerDetails.getPriceAmountMicros());
        map.put("priceCurrencyCode", offerDetails.getPriceCurrencyCode());
        return map;
    }


    /**
     * productIdentifier holds only the first product id, and receipt and originalJson hold the
     * same JSON; a non-null forceState, such as restore's "restored", replaces the mapped purchase
     * state.
     */
    private Map<String, Object> purchaseDetailsToMap(Purchase purchase, String forceState) {
        HashMap<String, Object> map = new HashMap<>();

        map.put("identifier", purchase.getOrderId());
        map.put("packageName", purchase.getPackageName());
        map.put("productIdentifier", purchase.getProducts().get(0));
        map.put("date", purchase.getPurchaseTime());
        if (forceState != null) {
            map.put("state", forceState);
        } else {
            map.put("state", purchaseStateToString(purchase.getPurchaseState()));
        }
        map.put("token", purchase.getPurchaseToken());
        map.put("originalJson", purchase.getOriginalJson());
        map.put("receipt", purchase.getOriginalJson());
        map.put("signature", purchase.getSignature());

        return map;
    }

    /**
     * Caches the purchase by order id, then sends it with its real state.
     */
    private void handlePurchase(final Purchase purchase) {
        PurchasesCache.getInstance().addPurchase(purchase);

        handlePurchase(purchase, null);
    }

    /**
     * Needs moduleListener set by init; every success event uses the name "storeTransaction".
     */
    private void handlePurchase(final Purchase purchase, String forceState) {
        moduleListener.invokeWithLove(new HashMap<String, Object>() {{
            put("name", "storeTransaction");
            put("transaction", purchaseDetailsToMap(purchase, forceState));
        }});
    }

    /**
     * Uses the same event name as successes, told apart by state "failed"; errorType is the
     * numeric response code, and errorString joins code and debug message with a newline, e.g.
     * code 1 and message "x" end in "Code: 1\nx".
     */
    private void handleFailure(BillingResult billingResult) {
        final Map<String, Object> transaction = new HashMap<>();
        transaction.put("state", "failed");
        transaction.put("errorType", billingResult.getResponseCode());
        transaction.put("errorString", "An error has occurred during your purchase. Code: " + billingResult.getResponseCode() + "\n" + billingResult.getDebugMessage());

        moduleListener.invokeWithLove(new HashMap<String, Object>() {{
            put("name", "storeTransaction");
            put("transaction", transaction);
        }});
    }

    /**
     * PURCHASED maps to "purchased", PENDING to "pending", and any other value to "unknown";
     * "restored" never comes from here.
     */
    private String purchaseStateToString(int state) {
        switch (state) {
            case Purchase.PurchaseState.PURCHASED:
                return "purchased";
            case Purchase.PurchaseState.PENDING:
                return "pending";
            default:
                break;
        }

        return "unknown";
    }
}
