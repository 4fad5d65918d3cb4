// Stand-in for AndroidX Core's ActivityCompat: starts an intent sender for a result on the activity.
package androidx.core.app;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

public class ActivityCompat {
    public static void startIntentSenderForResult(Activity activity, IntentSender intent, int requestCode, Intent fillInIntent,
                                                  int flagsMask, int flagsValues, int extraFlags, Bundle options)
            throws IntentSender.SendIntentException {
        Log.d("ActivityCompat", "startIntentSenderForResult: request code " + requestCode);
        activity.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, options);
    }
}
