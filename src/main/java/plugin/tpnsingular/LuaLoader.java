/*
 * Exposes Singular SDK analytics calls to Lua as a module table of ten functions, each of which
 * delegates to a private method here. Each method reads its arguments by stack position, calls the
 * static Singular API and returns how many values it pushed back to Lua. init stores the keys and
 * the initialized flag that isInitialized reports; the other functions call the SDK without
 * checking that flag. Purchase logging looks up the transaction in the purchases cache of the IAP
 * plugin and chooses between two revenue calls based on whether a cached purchase exists.
 */
package plugin.tpnsingular;

import android.util.Log;

import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.ModuleFunction;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularAdData;
import com.singular.sdk.SingularConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import plugin.tpngoogleiap.PurchasesCache;

public class LuaLoader implements JavaFunction
{
	/**
	 * Default Log Tag (TAG)
	 */
	private static final String TAG = "SINGULAR";

	/**
	 * Both keys are set only by init and are also only read there, to build the SDK config.
	 */
	private String apiKey;
	private String secretKey;
	/**
	 * Holds the result of the last Singular.init call, so it stays false until init runs and also
	 * when init reports failure.
	 */
	private boolean initialized = false;

	@Override
    public int invoke(LuaState L)
	{
        // The Lua names differ from some method names, e.g. setUserId maps to setCustomUserId; the
        // count returned by pushModuleTable becomes the number of results of the require call.
        return L.pushModuleTable(Arrays.asList(
    		new ModuleFunction("init", new JavaFunction(){
    			@Override
    			public int invoke(LuaState L) {
    				return init(L);
    			}}),
            new ModuleFunction("isInitialized", new JavaFunction(){
                @Override
                public int invoke(LuaState L) {
                    return isInitialized(L);
                }}),
            new ModuleFunction("setUserId", new JavaFunction(){
                @Override
                public int invoke(LuaState L) {
                    return setCustomUserId(L);
                }}),
            new ModuleFunction("unsetUserId", new JavaFunction(){
                @Override
                public int invoke(LuaState L) {
                    // Any arguments passed from Lua are ignored.
                    return unsetCustomUserId();
                }}),
            new ModuleFunction("logEvent", new JavaFunction(){
                @Override
                public int invoke(LuaState L) {
                    return logEvent(L);
                }}),
    		new ModuleFunction("logPurchase", new JavaFunction(){
    			@Override
    			public int invoke(LuaState L) {
    				return logPurchase(L);
    			}}),
            new ModuleFunction("logAdRevenue", new JavaFunction(){
                @Override
                public int invoke(LuaState L) {
                    return logAdRevenue(L);
                }}),
            new ModuleFunction("setGlobalProperty", new JavaFunction(){
                @Override
                public int invoke(LuaState L) {
                    return setGlobalProperty(L);
                }}),
            new ModuleFunction("getGlobalProperties", new JavaFunction(){
                @Override
                public int invoke(LuaState L) {
                    return getGlobalProperties(L);
                }}),
            new ModuleFunction("unsetGlobalProperty", new JavaFunction(){
                @Override
                public int invoke(LuaState L) {
                    return unsetGlobalProperty(L);
                }})
        ).toArray(new ModuleFunction[0]));
	}

    //***********************************************************************************************************
    // Plugin function implementations
    //***********************************************************************************************************

	/**
	 * Initializes Singular SDK.
	 */
	private int init(LuaState L)
	{
		// checkString raises a Lua error on a missing or non-string argument, so with a bad key
		// neither the SDK nor the flag is touched.
		apiKey = L.checkString(1);
		secretKey = L.checkString(2);

		// Sessions time out after 180 seconds and limited data sharing is switched off.
		SingularConfig config = new SingularConfig(apiKey, secretKey).withSessionTimeoutInSec(180L).withLimitDataSharing(false);
		initialized = Singular.init(TPNEnvironment.getActivity(), config);
		// Opt-in is requested after init whether or not init succeeded.
		Singular.trackingOptIn();
        Log.i(TAG, "Initializing SDK");
		// One boolean result goes back to Lua, the same value isInitialized reports later.
		L.pushBoolean(initialized);
		return 1;
	}

	/**
	 * Returns if Singular is initialized.
	 */
	private int isInitialized(LuaState L) {
		L.pushBoolean(initialized);
		return 1;
	}

	/**
	 * Sets a custom UserId to identify user in a custom scenario.
	 */
	private int setCustomUserId(LuaState L) {
        String userId = L.checkString(1);
        Log.i(TAG, "Setting CustomUserId: " + userId);
		Singular.setCustomUserId(userId);
		return 0;
	}

	/**
	 * Unsets the CustomUserId.
	 */
	private int unsetCustomUserId() {
		Singular.unsetCustomUserId();
        Log.i(TAG, "Unset CustomUserId");
	    return 0;
	}

	/**
	 * Logs an event with additionals arguments.
	 */
	private int logEvent(LuaState L) {
	    String eventName = L.checkString(1);
        // Argument 2 must be a table with string keys; its values become the JSON event
        // attributes, e.g. logEvent("level_up", {level = 3}) sends one attribute.
        HashMap map = L.checkStringKeysMap(2, Object.class);
        JSONObject args = new JSONObject(map);
        // The send result only reaches the log; Lua gets no return values.
        boolean retval = Singular.eventJSON(eventName, args);
        Log.i(TAG, String.format("Logging event: %s (%d args). Successful sent: %s", eventName, args.length(), retval));
	    return 0;
	}

	/**
	 * Logs a purchase with additionals arguments.
	 */
	private int logPurchase(LuaState L) {
	    String productName = L.checkString(1);
    	double itemPrice = L.checkNumber(2);
        String currency = L.checkString(3);

        // Arguments 4 and 5 are required strings even when no cached purchase matches the
        // transaction id.
        String transactionId = L.checkString(4);
        String test = L.checkString(5);

        boolean retval = false;
        // With a cached purchase, the purchase object plus an attribute map is sent; without one,
        // the product name serves as both product identifier and name, with category "iap",
        // quantity 1 and unit price equal to itemPrice.
        Object purchase = PurchasesCache.getInstance().getPurchase(transactionId);
        if(purchase != null) {
        	Map<String, Object> event = new HashMap<String, Object>();
			event.put("pn", productName);
			event.put("pc", "iap");
			// Quantity is fixed at 1, so the per-item price "pp" equals the total revenue.
			event.put("pq", 1);
			event.put("pp", itemPrice);
			event.put("store_transaction_id", transactionId);
			event.put("test", test);
        	retval = Singular.revenue(currency, itemPrice, purchase, event);
        } else {
        	retval = Singular.revenue(currency, itemPrice, productName, productName, "iap", 1, itemPrice);
        }
        // The price prints with two decimals, e.g. 4.99 "USD" logs as "(USD 4.99)".
        Log.i(TAG, String.format("Logging purchase: %s (%s %.2f). Successful sent: %s", productName, currency, itemPrice, retval));
        return 0;
	}

	/**
	 * Logs an ad revenue.
	 */
	private int logAdRevenue(LuaState L) {
		// Reads the keys revenue, networkName, adFormat, adUnitId and adLocation from the table in
		// argument 1; the currency is fixed to USD and the platform name is a constant.
		HashMap map = L.checkStringKeysMap(1, Object.class);
		SingularAdData singularAdData = new SingularAdData("AppLovin", "USD", (Double)map.get("revenue"));
		singularAdData.withNetworkName((String)map.get("networkName"));
		singularAdData.withAdType((String)map.get("adFormat"));
		singularAdData.withAdUnitId((String)map.get("adUnitId"));
		singularAdData.withAdPlacementName((String)map.get("adLocation"));
		Singular.adRevenue(singularAdData);
		return 0;
	}

	/**
	 * Sets a global property.
	 */
	private int setGlobalProperty(LuaState L)
	{
	    String key = L.checkString(1);
	    // A nil second argument passes a null value to the SDK; any other value must be a string.
	    String value = !L.isNil(2) ? L.checkString(2) : null;
		// Always passed as the third flag of setGlobalProperty; the SDK's boolean result is pushed
		// back to Lua.
		boolean append = true;
		L.pushBoolean(Singular.setGlobalProperty(key, value, append));
	    return 1;
	}

	/**
	 * Gets all global properties.
	 */
	private int getGlobalProperties(LuaState L)
	{
		// The SDK's property map becomes a Lua table, one entry per property.
		L.pushMapAsTable(Singular.getGlobalProperties());
	    return 1;
	}

	/**
	 * Unsets (removes) a specific global property if it is present.
	 */
	private int unsetGlobalProperty(LuaState L)
	{
	    String key = L.checkString(1);
	    // Nothing is returned to Lua, whether or not the key was present.
	    Singular.unsetGlobalProperty(key);
	    return 0;
	}
}
