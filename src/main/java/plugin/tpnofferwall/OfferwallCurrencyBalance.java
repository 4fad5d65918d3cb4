/*
 * Receives the Tapjoy currency balance fetched when the offerwall is dismissed, spends all of it
 * at once, and reports the spent amount to Lua as the closed event.
 */
package plugin.tpnofferwall;

import android.util.Log;

import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJSpendCurrencyListener;
import com.tapjoy.Tapjoy;

public class OfferwallCurrencyBalance implements TJGetCurrencyBalanceListener {

	private static OfferwallCurrencyBalance instance;

	private OfferwallCurrencyBalance() {}

	public static OfferwallCurrencyBalance getInstance() {
		if (instance == null) {
			instance = new OfferwallCurrencyBalance();
		}

		return instance;
	}

	@Override
	public void onGetCurrencyBalanceResponse(String currencyName, final int balance) {
		Log.i("TPNOFFERWALL", 
				String.format("at onGetCurrencyBalanceResponse : Your current balance is %d (%s)", 
						balance, currencyName));

		// A zero or negative balance spends nothing and sends no closed event.
		if (balance > 0)  {
			Tapjoy.spendCurrency(balance, new TJSpendCurrencyListener() {
				@Override
				public void onSpendCurrencyResponse(String currencyName, final int remaining) {
					Log.i("TPNOFFERWALL", String.format("at onGetCurrencyBalanceResponse : onSpendCurrencyResponse : " +
							"Your current balance is %d (%s) - %d old balance", remaining, currencyName, balance));

					// Passes the captured balance, not remaining: a balance of 40 spent in full
					// reports 40, whatever remaining is.
					LuaLoader.getInstance().getWrapper().notifyClosed(balance);
				}

				@Override
				public void onSpendCurrencyResponseFailure(
						String error) {
					// On failure the balance stays unspent and Lua is not notified.
					Log.i("TPNOFFERWALL", "at onGetCurrencyBalanceResponse : onSpendCurrencyResponseFailure : spendCurrency error: " + error);
				}
			});
		}
	}

	@Override
	public void onGetCurrencyBalanceResponseFailure(String error) {
		Log.i("TPNOFFERWALL", String.format("at onGetCurrencyBalanceResponseFailure. error : %s", error));
	}
}
