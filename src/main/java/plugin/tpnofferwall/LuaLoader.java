/*
 * Builds the Lua module table for the offerwall plugin; each entry reads its arguments from the
 * Lua stack and drives the shared Offerwall singleton. The Tapjoy listeners reach back here
 * through getInstance, so getInstanceWrapper must run before any placement or currency event,
 * because those listeners use getWrapper() directly.
 */
package plugin.tpnofferwall;

import android.util.Log;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.ModuleFunction;

import plugin.tpnlibrarybase.LuaCallback;

/**
 * Implements the Lua interface for the plugin.
 */
public class LuaLoader implements JavaFunction {

	private static LuaLoader instance;
	private Wrapper wrapper = null;
	/**
	 * Static and null until Lua calls setInAppMessageCallback; buttonAction skips the call while
	 * it is null.
	 */
	public static LuaCallback inAppMessageCallback;

	/**
	 * The latest LuaLoader constructed (the one the current Lua state required) becomes the shared
	 * instance, so the listeners reach the wrapper that Lua set up.
	 */
	public LuaLoader() {
		// Set the reference object.
		instance = this;
	}

	public static LuaLoader getInstance() {
		if (instance == null) {
			instance = new LuaLoader();
		}

		return instance;
	}

	public Wrapper getWrapper() {
		return wrapper;
	}

	private void setWrapper(Wrapper wrapper) {
		this.wrapper = wrapper;
	}

	@Override
	public int invoke(final LuaState L) {
		// Each anonymous JavaFunction reaches its method through LuaLoader.this, so module calls
		// act on the loader that built this table.
		return L.pushModuleTable(new ModuleFunction[] {
				new ModuleFunction("init", new JavaFunction() {
					@Override
					public int invoke(final LuaState L) {
						return LuaLoader.this.init(L);
					}
				}),
				new ModuleFunction("requestOfferwall", new JavaFunction() {
					@Override
					public int invoke(final LuaState L) {
						return LuaLoader.this.requestOfferwall(L);
					}
				}),
				new ModuleFunction("isEnabled", new JavaFunction() {
					@Override
					public int invoke(final LuaState L) {
						return LuaLoader.this.isEnabled(L);
					}
				}),
				new ModuleFunction("showContent", new JavaFunction() {
					@Override
					public int invoke(final LuaState L) {
						return LuaLoader.this.showContent(L);
					}
				}),
				new ModuleFunction("getInstanceWrapper", new JavaFunction() {
					@Override
					public int invoke(final LuaState L) {
						return LuaLoader.this.getInstanceWrapper(L);
					}
				}),
				new ModuleFunction("setInAppMessageCallback", new JavaFunction() {
					@Override
					public int invoke(final LuaState L) {
						return LuaLoader.this.setInAppMessageCallback(L);
					}
				})
		});
	}

	private int init(final LuaState luaState) {
		Log.i("TPNOFFERWALL", "at init : method in native plugin");

		String sdkKey = luaState.checkString(1);
		String placementName = luaState.checkString(2);

		// Both strings are already copied into Java, so the two arguments can be removed from the
		// stack.
		luaState.pop(2);

		Log.i("TPNOFFERWALL", String.format("at init : sdkKey : %s placementName : %s", sdkKey, placementName));

		// Connecting is asynchronous; the first offer request comes from the Tapjoy success
		// listener, not from here.
		Offerwall.getInstance().connect(sdkKey, placementName);

		return 0;
	}

	private int requestOfferwall(final LuaState luaState) {
		Log.i("TPNOFFERWALL", "at requestOfferwall : method in native plugin");

		String placementName = luaState.checkString(1);

		luaState.pop(1);

		// checkString already rejects a missing or non-string argument, so this mainly catches the
		// empty string, returning before anything is shown or requested.
		if (placementName == null || placementName.isEmpty()) {
			Log.i("TPNOFFERWALL", "at requestOfferwall : placement name is empty or null");
			return 0;
		}

		// showContent displays only when Offerwall.isEnabled is true, so with nothing cached it
		// has no effect; a new request follows in both cases.
		if (Offerwall.getInstance().isHasPlacement()) {
			Log.i("TPNOFFERWALL", "at requestOfferwall : I've a placement in cache and I'll display it for you.");
			showContent(luaState);
		} else {
			Log.i("TPNOFFERWALL", "at requestOfferwall : I don't have a placement in cache and I need to request one for you.");			
			showContent(luaState);
		}

		Log.i("TPNOFFERWALL", "at requestOfferwall : placement name is " + placementName);
		Offerwall.getInstance().requestOffers(placementName);

		return 0;
	}

	private int isEnabled(final LuaState luaState) {
		Log.i("TPNOFFERWALL", "at isEnabled : method in native plugin");

		boolean status = Offerwall.getInstance().isEnabled();
		Log.i("TPNOFFERWALL", "at isEnabled : status " + String.valueOf(status));

		luaState.pushBoolean(status);
		return 1;
	}

	private int showContent(final LuaState luaState) {
		Log.i("TPNOFFERWALL", "at showContent : method in native plugin");

		if (Offerwall.getInstance().isEnabled()) {
			Offerwall.getInstance().showContent();
		}

		return 0;
	}

	private int getInstanceWrapper(final LuaState luaState) {
		Log.i("TPNOFFERWALL", "at getInstanceWrapper : method in native plugin");

		// When Lua passes no arguments, the pushed name sits at index 1, and Wrapper.invoke
		// registers the callback functions under it; any earlier wrapper is replaced.
		wrapper = new Wrapper(this);
		luaState.pushString("OfferwallWrapper");
		wrapper.invoke(luaState);
		setWrapper(wrapper);

		return 1;
	}

	private int setInAppMessageCallback(final LuaState luaState) {
		inAppMessageCallback = LuaCallback.fromLua(luaState, 1);
		return 0;
	}

	/**
	 * Called from OfferwallPlacement.onRewardRequest with the item id and quantity, e.g. ("gems",
	 * 5), and passes both to the Lua callback when one is set.
	 */
	public void buttonAction(String currency, int amount) {
		Log.i("TPNOFFERWALL", 
				String.format("at buttonAction : Your current balance is %d (%s)", 
						amount, currency));
		
		if (inAppMessageCallback != null) {
			inAppMessageCallback.invokeWithLove(currency, amount);
			Log.d("TPNOFFERWALL", "IAM callback successfully invoked.");
		}

	}
}
