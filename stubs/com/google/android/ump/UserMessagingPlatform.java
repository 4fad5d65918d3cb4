// Stand-in for Google's User Messaging Platform (UMP). A required consent form stands for the user
// accepting every purpose: the status becomes OBTAINED and the IAB TCF purpose consents are written
// to the default shared preferences, as a real form writes them.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

public class UserMessagingPlatform {
    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context.getApplicationContext());
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation information = getConsentInformation(activity);
        if (information.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
            Log.d("UMP", "consent form shown: every purpose accepted");
            PreferenceManager.getDefaultSharedPreferences(information.context).edit()
                    .putString("IABTCF_PurposeConsents", "11111111111").apply();
            information.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        Log.d("UMP", "privacy options form shown");
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
    }
}
