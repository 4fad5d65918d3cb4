// Stand-in for Firebase Dynamic Links: reads the link an intent opened the app with. A dynamic link
// carries the deep link in its `link` query parameter; an intent without one gives a null result.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        Log.d("FirebaseDynamicLinks", "getDynamicLink: " + data);
        String link = data == null || data.isOpaque() ? null : data.getQueryParameter("link");
        TaskCompletionSource<PendingDynamicLinkData> source = new TaskCompletionSource<>();
        source.setResult(link == null ? null : new PendingDynamicLinkData(Uri.parse(link)));
        return source.getTask();
    }
}
