/*
 * Mirrors the offerwall placement's lifecycle into Offerwall's hasPlacement flag and the Lua
 * availability callback. Only onContentReady sets the flag true; request success, request failure
 * and showing all clear it. Dismissal starts a balance fetch handled by OfferwallCurrencyBalance,
 * and reward requests go to LuaLoader.buttonAction.
 */
package plugin.tpnofferwall;

import android.util.Log;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import plugin.tpnlibrarybase.TPNEnvironmentBase;

public class OfferwallPlacement implements TJPlacementListener {

	/**
	 * This one listener is passed to every Tapjoy.getPlacement call in Offerwall.requestOffers.
	 */
	private static OfferwallPlacement instance;

	private OfferwallPlacement() {}

	public static OfferwallPlacement getInstance() {
		if (instance == null) {
			instance = new OfferwallPlacement();
		}

		return instance;
	}

	@Override
	public void onRequestSuccess(TJPlacement placement) {
		Log.i("TPNOFFERWALL", "at onRequestSuccess for placement " + placement.getName());

		// Availability stays false here; this code turns it true only in onContentReady.
		Offerwall.getInstance().setHasPlacement(false);
		LuaLoader.getInstance().getWrapper().notifyAvailabilityChanged(false);
	}

	@Override
	public void onRequestFailure(TJPlacement placement, TJError error) {
		Log.i("TPNOFFERWALL", 
				String.format("at onRequestFailure for placement %s, error code %d, error message %s", 
						placement.getName(), error.code, error.message));

		Offerwall.getInstance().setHasPlacement(false);
		LuaLoader.getInstance().getWrapper().notifyAvailabilityChanged(false);
	}

	@Override
	public void onContentReady(TJPlacement placement) {
		Log.i("TPNOFFERWALL", "onContentReady for placement " + placement.getName());

		Offerwall.getInstance().setHasPlacement(true);
		LuaLoader.getInstance().getWrapper().notifyAvailabilityChanged(true);
	}

	@Override
	public void onContentShow(TJPlacement placement) {
		Log.i("TPNOFFERWALL", "onContentShow for placement " + placement.getName());

		// Showing clears availability, so a new requestOffers and onContentReady are needed before
		// isEnabled is true again.
		Offerwall.getInstance().setHasPlacement(false);
		LuaLoader.getInstance().getWrapper().notifyAvailabilityChanged(false);
	}

	@Override
	public void onContentDismiss(TJPlacement placement) {
		Log.i("TPNOFFERWALL", "at onContentDismiss for placement " + placement.getName());
		// The reply arrives in OfferwallCurrencyBalance, which spends the balance and fires the
		// Lua closed callback.
		Tapjoy.getCurrencyBalance(OfferwallCurrencyBalance.getInstance());
		// Points Tapjoy back at the activity held by the environment once the offerwall is
		// dismissed.
		Tapjoy.setActivity(TPNEnvironmentBase.getActivity().get());
	}

	@Override
	public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {}

	/**
	 * Hands the reward that content asks for on to the Lua in-app message callback.
	 */
	@Override
	public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
		Log.i("TPNOFFERWALL", 
				String.format("at onRewardRequest : for placement %s : itemId = %s, quantity = %d", 
						placement.getName(), itemId, quantity));
		LuaLoader.getInstance().buttonAction(itemId, quantity);
	}

	@Override
	public void onClick(TJPlacement placement) {
		Log.i("TPNOFFERWALL", "at onClick : for placement " + placement.getName());
	}
}
