/*
 * Lua module that passes user identity, profile properties, events and purchases from Lua to the
 * CleverTap SDK. invoke pushes a table of six functions, each forwarding to a private method that
 * reads its Lua arguments and calls the shared CleverTapAPI instance. init must run first: it
 * applies the credentials, creates that instance and a notification channel, and attaches in-app
 * listeners. Every other function uses the instance init stores. The in-app button listener and
 * the Lua message callback are attached by reflection to a class in another plugin, so failures
 * there are only logged.
 */
package plugin.tpnclevertap;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.util.Log;

import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.clevertap.android.sdk.ActivityLifecycleCallback;
import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.InAppNotificationListener;
import com.clevertap.android.sdk.inapp.CTInAppNotification;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.ModuleFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import plugin.tpnlibrarybase.LuaCallback;

public class LuaLoader implements JavaFunction {
    private static final String TAG = "TPNCLEVERTAP";

    /**
     * Assigned only in init, so it is null until init has run.
     */
    CleverTapAPI clevertapDefaultInstance;
    private boolean initialized = false;

    /**
     * Static, so Application setup can call it before any Lua code runs; it does not depend on
     * init.
     */
    public static void registerActivityLifecycleCallback(Application application) {
        ActivityLifecycleCallback.register(application);
    }

    @Override
    public int invoke(final LuaState luaState) {
        Log.d(TAG, "Module required!");
        // Each anonymous JavaFunction only forwards the LuaState to the private method of the same
        // name.
        return luaState.pushModuleTable(new ModuleFunction[] {
                new ModuleFunction("init", new JavaFunction() {
                    @Override
                    public int invoke(LuaState luaState) {

                        return init(luaState);
                    }
                }), new ModuleFunction("setUserId", new JavaFunction() {
            @Override
            public int invoke(LuaState luaState) {

                return setUserId(luaState);
            }
        }),
                new ModuleFunction("setUserProperty", new JavaFunction() {
                    @Override
                    public int invoke(LuaState luaState) {

                        return setUserProperty(luaState);
                    }
                }),
                new ModuleFunction("track", new JavaFunction() {
                    @Override
                    public int invoke(LuaState luaState) {

                        return track(luaState);
                    }
                }),
                new ModuleFunction("logPurchase", new JavaFunction() {
                    @Override
                    public int invoke(LuaState luaState) {

                        return logPurchase(luaState);
                    }
                }),
                new ModuleFunction("setInAppMessageCallback", new JavaFunction() {
                    @Override
                    public int invoke(LuaState luaState) {

                        return setInAppMessageCallback(luaState);
                    }
                })
        });
    }

    private int init(LuaState luaState)  {
        Log.d(TAG, "Initializing...");

        // Argument 1 must be a table with string keys. Both values are cast to String, so a
        // missing key yields null and a non-string value throws ClassCastException.
        HashMap<String, Object> initParams = luaState.checkStringKeysMap(1, Object.class);

        final String accountId = (String) initParams.get("accountId");
        final String accountToken = (String) initParams.get("accountToken");

        luaState.pop(1);
        Log.d(TAG, String.format("CleverTap Config accountId: %s", accountId));

        // Credentials are changed before getDefaultInstance, so the instance it creates uses this
        // account.
        CleverTapAPI.changeCredentials(accountId, accountToken);

        Activity activity = TPNEnvironment.getActivity();

        clevertapDefaultInstance = CleverTapAPI.getDefaultInstance(activity.getApplicationContext());
        // The channel id, name and description are all "notification", at default importance.
        CleverTapAPI.createNotificationChannel(activity.getApplicationContext(), "notification", "notification", "notification", NotificationManager.IMPORTANCE_DEFAULT, true);

        // The listeners need the instance, so this runs after getDefaultInstance.
        initListener();

        initialized = true;

        Log.d(TAG, "end of init");

        return 0;
    }

    private int setUserId(LuaState luaState) {
        String userId = luaState.checkString(1);

        luaState.pop(1);

        Log.d(TAG, String.format("Setting user ID to %s", userId));

        HashMap<String, Object> profileUpdate = new HashMap<>();
        // The id is sent as a one-entry profile update under the key "Identity".
        profileUpdate.put("Identity", userId);
        clevertapDefaultInstance.pushProfile(profileUpdate);

        return 0;
    }

    private int setUserProperty(LuaState luaState) {
        String key = luaState.checkString(1);
        HashMap<String, Object> profileUpdate = new HashMap<>();

        // The Lua type of argument 2 picks the stored type: Boolean, Double (5 becomes 5.0 and is
        // logged as 5.00) or String. Any other type, including a missing value, logs and returns
        // before popping or pushing.
        switch (luaState.type(2)) {
            case BOOLEAN:
                profileUpdate.put(key, luaState.checkBoolean(2));
                break;
            case NUMBER:
                Double value = luaState.checkNumber(2);
                Log.d(TAG, String.format("setting property as double {%s: %.2f}", key, value));
                profileUpdate.put(key, value);
                break;
            case STRING:
                profileUpdate.put(key, luaState.checkString(2));
                break;
            default:
                Log.d(TAG, "Clever Tap can only log number, string or boolean values");
                return 0;
        }

        Log.d(TAG, String.format("Setting user property {%s: %s}", key, profileUpdate.get(key)));

        luaState.pop(2);

        clevertapDefaultInstance.pushProfile(profileUpdate);

        return 0;
    }

    private int track(LuaState luaState) {
        String eventName = luaState.checkString(1);
        // Argument 2 must be a table with string keys; it becomes the event's properties map as it
        // is.
        HashMap<String, Object> eventProperties = luaState.checkStringKeysMap(2, Object.class);

        luaState.pop(2);

        // Built only for the log: each key is followed by "; ", so keys level and mode give
        // "level; mode; " in HashMap iteration order.
        String propKeys = "";
        Iterator<String> propIterator = eventProperties.keySet().iterator();

        while(propIterator.hasNext()) {
            final String propKey = propIterator.next();
            propKeys = propKeys + String.format("%s; ", propKey);
        }

        Log.d(TAG, String.format("Reporting event %s; properties keys: {%s}", eventName, propKeys));

        clevertapDefaultInstance.pushEvent(eventName, eventProperties);

        return 0;
    }

    private int logPurchase(LuaState luaState) {
        String productId = luaState.checkString(1);
        double price = luaState.checkNumber(2);
        String currencyCode = luaState.checkString(3);

        luaState.pop(3);

        Log.d(TAG, String.format("Logging purchase: %s (%s %.2f)", productId, currencyCode, price));

        // For ("gems", 0.99, "USD") this sends details {Price 0.99, Currency Code USD, Category
        // IAP} and one item {Product ID gems, Quantity 1}.
        HashMap<String, Object> details = new HashMap<String, Object>();
        details.put("Price", price);
        details.put("Currency Code", currencyCode);
        details.put("Category", "IAP");

        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("Product ID", productId);
        item.put("Quantity", 1);

        ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        items.add(item);

        clevertapDefaultInstance.pushChargedEvent(details, items);

        return 0;
    }

    private void initListener() {
        Log.d(TAG, "Initialize CleverTap Listeners,");

        // This listener only logs; beforeShow returning true lets each in-app message go on to
        // display.
        clevertapDefaultInstance.setInAppNotificationListener(new InAppNotificationListener() {

            @Override
            public void onDismissed(Map<String, Object> extras, Map<String, Object> actionExtras) {
                Log.d(TAG, "onDismissed() called");
            }

            @Override
            public void onShow(CTInAppNotification ctInAppNotification) {
                Log.d(TAG, "onShow() called");
            }

            @Override
            public boolean beforeShow(Map<String, Object> extras) {
                Log.d(TAG, "beforeShow() called");
                return true;
            }

        });

        try {
            Log.d(TAG, "Set In-App Notification (Message) Button Listener.");
            // Any failure, such as the class or method being absent, is caught below and only
            // logged, so init still completes.
            Class.forName("plugin.firebase_messaging.InAppMessageButtonListener").getMethod("setCleverTapInAppNotificationButtonListener", CleverTapAPI.class).invoke(null, clevertapDefaultInstance);
        } catch (Exception e) {
            Log.d(TAG, "Something goes wrong when try to setting n-App Notification (Message) Button Listener to CleverTap using class InAppMessageButtonListener on package plugin.firebase_messaging.");
            e.printStackTrace();
        }
    }

    private int setInAppMessageCallback(LuaState luaState) {
        try {
            // Looked up by reflection, as in initListener, so this module works without the
            // messaging plugin. The field is static, hence the null receiver.
            Class.forName("plugin.firebase_messaging.InAppMessageButtonListener").getField("inAppMessageCallback").set(null, LuaCallback.fromLua(luaState, 1));
        } catch (Exception e) {
            // Lua gets no error either way; the callback is built from argument 1 without a
            // checkType.
            Log.d(TAG, "Something goes wrong when try to setting In-App Message callback on class InAppMessageButtonListener on package plugin.firebase_messaging.");
            e.printStackTrace();
        }
        return 0;
    }

}
