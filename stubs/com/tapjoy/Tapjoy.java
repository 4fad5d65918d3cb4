// Stand-in for Tapjoy's SDK (entry point), an ad and offerwall server with fill: connect fails for an
// empty SDK key; placements are served by TJPlacement; the user's virtual currency balance, which a
// shown offerwall raises, is reported by getCurrencyBalance and taken by spendCurrency.
// Callbacks arrive on the main thread.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Hashtable;

public class Tapjoy {
    static final String TAG = "Tapjoy";
    static final String CURRENCY = "coins";
    static final Handler main = new Handler(Looper.getMainLooper());
    private static boolean connected;
    static int balance;

    public static void connect(Context context, String sdkKey, Hashtable<String, ?> flags, TJConnectListener listener) {
        Log.d(TAG, "connect sdkKey=" + sdkKey + " flags=" + flags);
        connected = sdkKey != null && !sdkKey.isEmpty();
        main.post(connected ? listener::onConnectSuccess : listener::onConnectFailure);
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void setUserConsent(String consent) {
        Log.d(TAG, "setUserConsent " + consent);
    }

    public static void subjectToGDPR(boolean subject) {
        Log.d(TAG, "subjectToGDPR " + subject);
    }

    public static void setActivity(Activity activity) {
        Log.d(TAG, "setActivity " + activity);
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        Log.d(TAG, "getPlacement " + name);
        return new TJPlacement(name, listener);
    }

    public static void getCurrencyBalance(TJGetCurrencyBalanceListener listener) {
        Log.d(TAG, "getCurrencyBalance: " + balance);
        int current = balance;
        main.post(() -> listener.onGetCurrencyBalanceResponse(CURRENCY, current));
    }

    public static void spendCurrency(int amount, TJSpendCurrencyListener listener) {
        Log.d(TAG, "spendCurrency " + amount + " of " + balance);
        if (amount > balance) {
            main.post(() -> listener.onSpendCurrencyResponseFailure("balance too low"));
            return;
        }
        balance -= amount;
        int remaining = balance;
        main.post(() -> listener.onSpendCurrencyResponse(CURRENCY, remaining));
    }
}
