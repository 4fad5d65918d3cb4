/*
 * Wraps the Google User Messaging Platform consent SDK for the plugin layer through one lazily
 * created shared instance. Each public call gets ConsentInformation from the app context of the
 * activity held by TPNEnvironmentBase. The two request methods first run requestConsentInfoUpdate
 * with parameters from getConsentRequestParameters, which switch to EEA debug geography after
 * googleCMPEnableDebugGeographyEEA(true). Results come back asynchronously as a HashMap given to a
 * ConsentRequestResultCallback: googleCMPStatus reports the status name and purpose-consent share,
 * and googleCMPRequestConsent reports the error code and message from the consent form step.
 */
package plugin.consent.management.platform;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import plugin.tpnlibrarybase.TPNEnvironmentBase;

public class GoogleCMP {

    private static final String TAG = "TPNAppLovin : GoogleCMP";
    /**
     * Read each time request parameters are built, and changed only by
     * googleCMPEnableDebugGeographyEEA.
     */
    private boolean isTestVersionForGoogleUMP = false;
    protected static GoogleCMP instance;

    private GoogleCMP() {

    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static GoogleCMP getInstance() {
        if (instance == null) {
            instance = new GoogleCMP();
        }
        return instance;
    }

    /**
     * Receives the map built by a request. Its keys are haveUserConsent, percentageOfConsent and
     * status for googleCMPStatus, and errorCode and errorMessage for googleCMPRequestConsent.
     */
    public interface ConsentRequestResultCallback {
        void onResult(HashMap<String, Object> result);
    }

    /**
     * Hashes the string's bytes in the platform default charset with MD5 and writes each of the 16
     * digest bytes as two lowercase hex digits, giving a 32-character string. If MD5 is
     * unavailable, the empty string is returned.
     */
    public String getDeviceHashedID(String deviceId) {

        String hashed = "";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(deviceId.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
            hashed = hexString.toString();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return hashed;
    }

    private ConsentRequestParameters getConsentRequestParameters() {
        ConsentRequestParameters params;

        // In debug mode the ANDROID_ID is hashed and upper-cased, passed to addTestDeviceHashedId,
        // and the device is forced into EEA geography.
        if(isTestVersionForGoogleUMP){
            // Register this device as a test device and force the EEA geography.
            String androidId = Settings.Secure.getString(TPNEnvironmentBase.getActivity().get().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String deviceHashedID = getDeviceHashedID(androidId).toUpperCase();

            Log.i(TAG, String.format("deviceHashedID : [%s]", deviceHashedID));

            Log.d(TAG, "checkGoogleCMP : test version enabled.");
            ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(TPNEnvironmentBase.getActivity().getAppContext())
                    .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                    .addTestDeviceHashedId(deviceHashedID)
                    .build();
            params = new ConsentRequestParameters.Builder()
                    .setConsentDebugSettings(debugSettings)
                    .build();
        }else{
            Log.d(TAG, "checkGoogleCMP : test version disabled.");
            // false means users are not under age of consent.
            params = new ConsentRequestParameters
                    .Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();
        }

        return params;
    }

    public void googleCMPStatus(ConsentRequestResultCallback callback)
    {
        Log.d(TAG, "googleCMPStatus");

        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(TPNEnvironmentBase.getActivity().getAppContext());

        // The result map is filled by whichever listener runs and is then handed to the callback.
        HashMap<String, Object> result = new HashMap<String, Object>();

        // Requests the latest consent info.
        consentInformation.requestConsentInfoUpdate(TPNEnvironmentBase.getActivity().get(),
                getConsentRequestParameters(),
                () -> {
                    // A status integer with no matching constant is reported as "UNKNOWN".
                    String statusName = ConsentStatusEnum.getNameFromValue(consentInformation.getConsentStatus());

                    SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(TPNEnvironmentBase.getActivity().get());
                    // The purpose-consents string is read from the default shared preferences.
                    // When the key is absent, the default is used, so the granted count is 0.
                    String strPurposeConsents = preference.getString("IABTCF_PurposeConsents", "");

                    // each '1' in the purpose consents string is a granted purpose
                    long grantedConsentCount = strPurposeConsents.chars().filter(ch -> ch == '1').count();

                    //calculate the percentage of consent
                    float consentPercentage = grantedConsentCount / 0.1f;
                    //update status
                    result.put("haveUserConsent", grantedConsentCount > 0);
                    // The granted count divided by 0.1 equals the count times ten. For example,
                    // "1101" has three '1' characters and gives 30.0, while haveUserConsent is
                    // true as soon as any purpose is granted.
                    result.put("percentageOfConsent", consentPercentage);
                    result.put("status", statusName);
                    if (callback != null) {
                        callback.onResult(result);
                    }
                },
                e -> {

                    // Consent gathering failed.
                    result.put("haveUserConsent", false);
                    //update status
                    result.put("percentageOfConsent", 0f);
                    // A failed update reports the name of ERROR, whose value is -1, together with
                    // zero consent.
                    result.put("status", ConsentStatusEnum.getNameFromValue(ConsentStatusEnum.ERROR.value));

                    // return result back to callback
                    if (callback != null) {
                        callback.onResult(result);
                    }

                    Log.d(TAG, String.format("googleCMPStatus : requestConsentError : errorCode : [%d] : message : [%s]", e.getErrorCode(), e.getMessage()));

                });
    }

    /**
     * Chains two asynchronous steps. After the consent info update succeeds, the SDK loads and
     * shows the form only if it is required, and the dismissal result goes to the callback. If the
     * update fails, that error's code and message are reported directly and the form step is
     * skipped.
     */
    public void googleCMPRequestConsent(ConsentRequestResultCallback callback) {
        Log.d(TAG, "googleCMPRequestConsent");

        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(TPNEnvironmentBase.getActivity().getAppContext());
        HashMap<String,Object> result = new HashMap<String,Object>();

        // Requests the latest consent info.
        consentInformation.requestConsentInfoUpdate(TPNEnvironmentBase.getActivity().get(),
                getConsentRequestParameters(),
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        TPNEnvironmentBase.getActivity().get(),
                        e -> {
                            // These defaults stay when the form step hands back a null error, so
                            // the callback then gets errorCode 0 and an empty message.
                            int errorCode = 0;
                            String errorMessage = "";
                            if(e != null)
                            {
                                errorCode = e.getErrorCode();
                                errorMessage = e.getMessage();
                            }
                            result.put("errorCode", errorCode);
                            result.put("errorMessage", errorMessage);
                            
                            // return result back to callback
                            if (callback != null) {
                                callback.onResult(result);
                            }

                        }
                ),
                e -> {
                    // Consent gathering failed.
                    result.put("errorCode", e.getErrorCode());
                    result.put("errorMessage", e.getMessage());

                    // return result back to callback
                    if (callback != null) {
                        callback.onResult(result);
                    }

                }
        );
    }

    /**
     * Clears the consent state the SDK has stored, so the next request starts from scratch.
     */
    public void googleCMPReset() {
        UserMessagingPlatform.getConsentInformation(TPNEnvironmentBase.getActivity().getAppContext()).reset();
    }

    public void googleCMPChangeConsent() {
        Log.d(TAG, "googleCMPChangeConsent");

        // The privacy options form is shown from a runnable posted to the main looper. Only
        // failures are logged, and no result is passed back to the caller.
        new Handler(TPNEnvironmentBase.getActivity().getAppContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                UserMessagingPlatform.showPrivacyOptionsForm(
                        TPNEnvironmentBase.getActivity().get(),
                        e -> {
                            if (e != null) {
                                Log.d(TAG, String.format("googleCMPChangeConsent : errorCode : [%d] : message : [%s]", e.getErrorCode(), e.getMessage() ));
                            }
                        }
                );
            }
        });
    }

    public void googleCMPEnableDebugGeographyEEA(boolean enable) {
        Log.d(TAG, "googleCMPEnableDebugGeographyEEA");
        // Takes effect the next time getConsentRequestParameters runs; requests already started
        // keep their parameters.
        this.isTestVersionForGoogleUMP = enable;
    }
    

    /**
     * Values 0 to 3 follow the ConsentInformation status constants, and ERROR (-1) is added for
     * failed requests.
     */
    public enum ConsentStatusEnum  {

        UNKNOWN(0),
        NOT_REQUIRED(1),
        REQUIRED(2),
        OBTAINED(3),
        ERROR(-1);

        private final int value;

        ConsentStatusEnum(int value) {
            this.value = value;
        }

        /**
         * Searches the constants in order and returns null for a value that has no constant, such
         * as 7.
         */
        public static ConsentStatusEnum fromValue(int value) {
            for (ConsentStatusEnum status : ConsentStatusEnum.values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return null;
        }

        /**
         * Never returns null: an unmatched value falls back to "UNKNOWN", the same name as value
         * 0.
         */
        public static String getNameFromValue(int value) {
            ConsentStatusEnum status = fromValue(value);
            return status != null ? status.name() : "UNKNOWN";
        }
    }

}
