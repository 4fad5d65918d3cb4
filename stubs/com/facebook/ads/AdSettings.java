// Stand-in for Facebook Audience Network's ad settings.
package com.facebook.ads;

import android.util.Log;

import java.util.Arrays;

public class AdSettings {
    public static void setDataProcessingOptions(String[] options, int country, int state) {
        Log.d("AdSettings", "setDataProcessingOptions " + Arrays.toString(options) + " " + country + " " + state);
    }
}
