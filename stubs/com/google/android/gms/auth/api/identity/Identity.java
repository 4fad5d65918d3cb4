// Stand-in for Google Play services' Identity API (sign-in service): the entry point giving a client.
package com.google.android.gms.auth.api.identity;

import android.content.Context;

public class Identity {
    public static SignInClient getSignInClient(Context context) {
        return new SignInClient(context.getApplicationContext());
    }
}
