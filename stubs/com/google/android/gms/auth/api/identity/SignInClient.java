// Stand-in for Google Play services' Identity API (sign-in service): beginSignIn gives the pending
// intent of an account picker, which the host's activity answers; the credential comes back in the
// result's extras `id` and `idToken`, and a result without an account is a cancel (ApiException 16).
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class SignInClient {
    private static final String TAG = "SignInClient";
    private final Context context;

    SignInClient(Context context) {
        this.context = context;
    }

    public Task<BeginSignInResult> beginSignIn(BeginSignInRequest request) {
        BeginSignInRequest.GoogleIdTokenRequestOptions options = request.googleIdTokenRequestOptions;
        Log.d(TAG, "beginSignIn: idToken " + options.supported + ", serverClientId " + options.serverClientId
                + ", filterByAuthorizedAccounts " + options.filterByAuthorizedAccounts);
        Intent picker = new Intent("signin.ACCOUNT_PICKER").putExtra("serverClientId", options.serverClientId);
        TaskCompletionSource<BeginSignInResult> source = new TaskCompletionSource<>();
        source.setResult(new BeginSignInResult(PendingIntent.getActivity(context, 0, picker, PendingIntent.FLAG_IMMUTABLE)));
        return source.getTask();
    }

    public SignInCredential getSignInCredentialFromIntent(Intent data) throws ApiException {
        String id = data == null ? null : data.getStringExtra("id");
        Log.d(TAG, "getSignInCredentialFromIntent: " + id);
        if (id == null) {
            throw new ApiException(16, "Cancelled by user.");
        }
        return new SignInCredential(id, data.getStringExtra("idToken"));
    }

    public Task<Void> signOut() {
        Log.d(TAG, "signOut");
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
