/*
 * Handles CleverTap in-app message button clicks. One shared listener instance is registered on a
 * CleverTap instance. Each click reads one payload value and opens a browser when that value is a
 * URL, or a JSON object with a url field. It then reports the raw value to an optional Lua
 * callback held in a static field.
 */
package plugin.firebase_messaging;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.InAppNotificationButtonListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import plugin.tpnlibrarybase.LuaCallback;

public class InAppMessageButtonListener implements InAppNotificationButtonListener {
    public static final String TAG = "InAppMessageButtonListener";
    /**
     * Set from Lua through setInAppMessageCallback; while it is null, clicks still open the
     * browser but nothing is reported.
     */
    public static LuaCallback inAppMessageCallback;

    private static final String URL_NAME = "url";

    public static InAppMessageButtonListener instance;

    private InAppMessageButtonListener () {

    }

    private static void openBrowser(Uri uri){
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        TPNEnvironment.getActivity().startActivity(intent);
    }

    private static String getURLFromJSON(String jsonString){
        try{
            JSONObject jsonObject = new JSONObject(jsonString);
            // A missing or JSON-null url returns null, the same result as a parse failure.
            if(!jsonObject.isNull(URL_NAME)){
                return jsonObject.getString(URL_NAME);
            }
        }
        catch (JSONException e){
            TPNEnvironment.logException(e);
        }
        return null;
    }

    private static boolean isJSON(String jsonString){
        try {
            new JSONObject(jsonString);
        } catch (JSONException e) {
            TPNEnvironment.logException(e);
            return false;
        }
        return true;
    }

    /**
     * Creates the listener on first use and returns that same object afterwards.
     */
    public static InAppMessageButtonListener getInstance(){
        if(instance == null){
            instance = new InAppMessageButtonListener();
        }
        return instance;
    }

    public static void setCleverTapInAppNotificationButtonListener(CleverTapAPI instance){
        Log.d(TAG, "going to set IAM button listener for instance = " + instance);
        instance.setInAppNotificationButtonListener(getInstance());
    }

    @Override
    public void onInAppButtonClick(HashMap<String, String> payload) {
        Log.d(TAG, "onInAppButtonClick");
        if(payload != null){
            // Only the first entry the map's iterator yields is used, so with several entries the
            // choice follows HashMap order. An empty map throws NoSuchElementException.
            String rawPayload = payload.entrySet().iterator().next().getValue();
            String extractedUrlFromJSON = getURLFromJSON(rawPayload);
            boolean hasUrl = extractedUrlFromJSON != null;
            boolean isJSON = isJSON(rawPayload);
            // For a JSON object with a url field, that field's value is opened. For text that is
            // not JSON, the text itself is opened. For JSON without a url, nothing is opened.
            if(hasUrl){
                Uri uri = Uri.parse(extractedUrlFromJSON);
                Log.d(TAG, "hasUrl, going to open browser with uri = " + uri);
                openBrowser(uri);
            }else if(!isJSON){
                Uri uri = Uri.parse(rawPayload);
                Log.d(TAG, "!isJSON, going to open browser with uri = " + uri);
                openBrowser(uri);
            }
            if(inAppMessageCallback != null){
                Log.d(TAG, "going to invokeWithLove with callback = " + inAppMessageCallback);
                // The second argument is true exactly when the payload parsed as JSON, since a url
                // can only come from parsed JSON.
                inAppMessageCallback.invokeWithLove(rawPayload, hasUrl || isJSON);
                Log.d(TAG, "IAM callback successfully invoked.");
            }
        }
    }
}
