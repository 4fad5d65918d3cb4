// Stand-in for Google Play services' Google Sign-In API (sign-in service): revoking succeeds.
package com.google.android.gms.auth.api.signin;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /**
     * Always succeeds at once; the SDK calls the sign-in service and can fail.
     */
    public Task<Void> revokeAccess() {
        Log.d("GoogleSignInClient", "revokeAccess: serverClientId " + options.serverClientId);
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
