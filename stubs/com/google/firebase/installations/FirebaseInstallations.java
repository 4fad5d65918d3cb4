// Stand-in for Firebase Installations: getId gives this installation's id (22 URL-safe base64
// characters), made once and kept for the life of the process.
package com.google.firebase.installations;

import android.util.Base64;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;

public class FirebaseInstallations {
    private static final FirebaseInstallations instance = new FirebaseInstallations();
    private String id;

    public static FirebaseInstallations getInstance() {
        return instance;
    }

    public synchronized Task<String> getId() {
        if (id == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            id = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        }
        Log.d("FirebaseInstallations", "getId: " + id);
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        source.setResult(id);
        return source.getTask();
    }
}
