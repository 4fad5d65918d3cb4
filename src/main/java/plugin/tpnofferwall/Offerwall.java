/*
 * Holds the Tapjoy connection state and the current offerwall placement. connect starts an
 * asynchronous connection whose success listener marks it connected and calls requestOffers; the
 * placement listener OfferwallPlacement later sets hasPlacement, and isEnabled combines both flags
 * to gate showContent.
 */
package plugin.tpnofferwall;

import android.util.Log;

import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.tapjoy.TJConnectListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

import plugin.tpnlibrarybase.TPNEnvironmentBase;

public class Offerwall {

	private boolean isEnabled;
	private boolean isConnected;
	private boolean hasPlacement;

	private TJPlacement offerwallPlacement;

	public static Offerwall instance;

	private Offerwall() {
		setConnected(false);
		setEnabled(false);
		setHasPlacement(false);
	}

	public static Offerwall getInstance() {
		if (instance == null) {
			instance = new Offerwall();
		}

		return instance;
	}

	public boolean isConnected() {
		return isConnected;
	}

	private void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	public boolean isEnabled() {
		// True only after a successful connect while content is cached; connected but not yet
		// ready gives false.
		return isConnected() && isHasPlacement();
	}

	private void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public boolean isHasPlacement() {
		return hasPlacement;
	}

	public void setHasPlacement(boolean hasPlacement) {
		this.hasPlacement = hasPlacement;
	}

	public void connect(String sdkKey, final String placementName) {
		Log.i("TPNOFFERWALL", "at connect");

		Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();

		Tapjoy.connect(TPNEnvironmentBase.getActivity().getAppContext(), sdkKey, connectFlags, new TJConnectListener() {
			@Override
			public void onConnectSuccess() {
				// Any exception is logged and swallowed, so a failure after setConnected(true)
				// leaves the flag set with no offer requested.
				try {
					Log.i("TPNOFFERWALL","at connect : onConnectSuccess : TapJoy successfully connected and I'll put one placement in cache.");
					Log.i("TPNOFFERWALL", "at onConnectSuccess : TapJoy successfully connected (notifyAvailabilityChanged).");

					// Must be set before requesting, because requestOffers does nothing while
					// disconnected.
					setConnected(true);
					// Hands Tapjoy the current activity before the first request.
					Tapjoy.setActivity(TPNEnvironment.getActivity());

					Log.i("TPNOFFERWALL", "at onConnectSuccess : Tapjoy cache is loading.");

					requestOffers(placementName);

				} catch (Exception ex) {
					Log.e("TPNOFFERWALL", ex.toString());
					ex.printStackTrace();
				}
			}
			@Override
			public void onConnectFailure() {
				Log.i("TPNOFFERWALL","at connect : onConnectFailure : TapJoy connection failed.");
				Log.e("TPNOFFERWALL", "at onConnectFail");
				// While this flag is false, requestOffers only logs and requests nothing.
				setConnected(false);
			}
		});
	}

	public void requestOffers(final String placementName) {
		Log.i("TPNOFFERWALL", "at requestOffers");

		if (isConnected()) {
			Log.i("TPNOFFERWALL", "at requestOffers : I'm connected and will request your offer.");
			// Each call builds a new placement with the shared listener, replacing the one
			// showContent would use.
			offerwallPlacement = Tapjoy.getPlacement(placementName, OfferwallPlacement.getInstance());
			offerwallPlacement.requestContent();
		} else {
			Log.i("TPNOFFERWALL", "at requestOffers : Did you connect to Tapjoy?");
		}
	}

	public void showContent() {
		Log.i("TPNOFFERWALL", "at showContent");

		// Uses the placement from the latest requestOffers; its only caller,
		// LuaLoader.showContent, checks isEnabled first.
		offerwallPlacement.showContent();
	}
}
