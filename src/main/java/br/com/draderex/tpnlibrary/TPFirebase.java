package br.com.draderex.tpnlibrary;

import android.content.Context;
import android.content.Intent;

import plugin.firebase_messaging.RegistrationIntentService;

/**
 * The app's Firebase start, called as the application is created: the registration work runs in
 * RegistrationIntentService, which hands the token to Lua as a "_firebase" event.
 */
public class TPFirebase {
    public static void initialized(Context context) {
        Context app = context.getApplicationContext();
        RegistrationIntentService.enqueueWork(app, new Intent(app, RegistrationIntentService.class));
    }
}
