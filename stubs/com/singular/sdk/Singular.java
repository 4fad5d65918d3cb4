// Stand-in for Singular's attribution SDK: logs and keeps what it is given. init succeeds when both
// keys are non-empty; events and revenue are accepted only after it. At most five global properties.
package com.singular.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs each call with android.util.Log and keeps its state in static fields instead of reporting
 * anything to Singular's servers. init checks only that the key and secret are non-empty. The
 * event and revenue calls return just whether init succeeded, and no data is sent.
 */
public class Singular {
    private static final String TAG = "Singular";
    private static final int MAX_GLOBAL_PROPERTIES = 5;
    private static final Map<String, String> globalProperties = new HashMap<>();
    private static SingularConfig config;
    private static String customUserId;

    public static synchronized boolean init(Context context, SingularConfig singularConfig) {
        boolean valid = !isEmpty(singularConfig.apiKey) && !isEmpty(singularConfig.secret);
        config = valid ? singularConfig : null;
        Log.i(TAG, "init " + singularConfig + ": " + valid);
        return valid;
    }

    /**
     * This only logs the call; the opt-in is neither recorded nor sent.
     */
    public static void trackingOptIn() {
        Log.i(TAG, "trackingOptIn");
    }

    public static synchronized void setCustomUserId(String id) {
        customUserId = id;
        Log.i(TAG, "setCustomUserId " + id);
    }

    public static synchronized void unsetCustomUserId() {
        Log.i(TAG, "unsetCustomUserId " + customUserId);
        customUserId = null;
    }

    public static boolean eventJSON(String name, JSONObject args) {
        return accepted("eventJSON " + name + " " + args);
    }

    public static boolean revenue(String currency, double amount, Object purchase, Map<String, Object> attributes) {
        return accepted("revenue " + currency + " " + amount + " purchase=" + purchase + " " + attributes);
    }

    public static boolean revenue(String currency, double amount, String productSku, String productName,
                                  String productCategory, int productQuantity, double productPrice) {
        return accepted("revenue " + currency + " " + amount + " sku=" + productSku + " name=" + productName
                + " category=" + productCategory + " quantity=" + productQuantity + " price=" + productPrice);
    }

    public static boolean adRevenue(SingularAdData data) {
        return accepted("adRevenue " + data);
    }

    public static synchronized boolean setGlobalProperty(String key, String value, boolean overrideExisting) {
        boolean exists = globalProperties.containsKey(key);
        boolean set = exists ? overrideExisting : globalProperties.size() < MAX_GLOBAL_PROPERTIES;
        if (set) {
            globalProperties.put(key, value);
        }
        Log.i(TAG, "setGlobalProperty " + key + "=" + value + " override=" + overrideExisting + ": " + set);
        return set;
    }

    public static synchronized Map<String, String> getGlobalProperties() {
        return new HashMap<>(globalProperties);
    }

    public static synchronized void unsetGlobalProperty(String key) {
        globalProperties.remove(key);
        Log.i(TAG, "unsetGlobalProperty " + key);
    }

    private static synchronized boolean accepted(String call) {
        boolean initialized = config != null;
        Log.i(TAG, call + (initialized ? "" : " (not initialized)") + ": " + initialized);
        return initialized;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
