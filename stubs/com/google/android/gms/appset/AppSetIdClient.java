// Stand-in for Google Play services' App Set ID API: an id made once per device, kept in the app's
// preferences, with the app's scope.
package com.google.android.gms.appset;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class AppSetIdClient {
    private final SharedPreferences preferences;

    AppSetIdClient(Context context) {
        preferences = context.getSharedPreferences("com.google.android.gms.appset", Context.MODE_PRIVATE);
    }

    public Task<AppSetIdInfo> getAppSetIdInfo() {
        String id = preferences.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("id", id).apply();
        }
        Log.d("AppSet", "getAppSetIdInfo: " + id);
        TaskCompletionSource<AppSetIdInfo> source = new TaskCompletionSource<>();
        source.setResult(new AppSetIdInfo(id, AppSetIdInfo.SCOPE_APP));
        return source.getTask();
    }
}
