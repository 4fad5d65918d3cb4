// Stand-in for Unity Ads' SDK: settings (such as GDPR consent) handed to the SDK on commit.
package com.unity3d.ads.metadata;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    private final Map<String, Object> values = new HashMap<>();

    public MetaData(Context context) {
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public void commit() {
        Log.d("UnityAds", "metadata " + values);
    }
}
