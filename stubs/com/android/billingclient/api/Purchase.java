// Stand-in for Google Play Billing's purchase: the purchase's JSON data and signature, with the order
// id read from the data.
package com.android.billingclient.api;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final JSONObject data;

    public Purchase(String json, String signature) throws JSONException {
        data = new JSONObject(json);
        Log.i("Purchase", "purchase " + json + " signature=" + signature);
    }

    public String getOrderId() {
        return data.optString("orderId", null);
    }

    @Override
    public String toString() {
        return "Purchase" + data;
    }
}
