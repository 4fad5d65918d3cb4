// Stand-in for Google's User Messaging Platform (UMP): the consent state of this device, kept in the
// app's preferences. A request sets REQUIRED when its debug settings force the EEA on this device
// (listed by the MD5 of its ANDROID_ID in upper-case hex) and consent is not obtained yet,
// NOT_REQUIRED otherwise; listeners are called on the main thread.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ConsentInformation {
    public static class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private static final String STATUS = "consent_status";
    final Context context;
    final SharedPreferences preferences;

    ConsentInformation(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("com.google.android.ump", Context.MODE_PRIVATE);
    }

    public int getConsentStatus() {
        return preferences.getInt(STATUS, ConsentStatus.UNKNOWN);
    }

    void setConsentStatus(int status) {
        preferences.edit().putInt(STATUS, status).apply();
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        // Only the debug settings choose the EEA here; UMP asks its server, so a device really in
        // the EEA also gets REQUIRED there.
        boolean eea = parameters.debugSettings != null
                && parameters.debugSettings.debugGeography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA
                && parameters.debugSettings.testDeviceHashedIds.contains(deviceHashedId(activity));
        Log.d("UMP", "requestConsentInfoUpdate: EEA " + eea);
        if (getConsentStatus() != ConsentStatus.OBTAINED) {
            setConsentStatus(eea ? ConsentStatus.REQUIRED : ConsentStatus.NOT_REQUIRED);
        }
        // Success is posted every time and onFailure is never called, whereas UMP reports a failed
        // request, such as one made without a network, through it.
        new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
    }

    private static String deviceHashedId(Activity activity) {
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(androidId.getBytes());
            return String.format("%032X", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void reset() {
        preferences.edit().clear().apply();
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("IABTCF_PurposeConsents").apply();
    }
}
