// Engine stand-in: the game engine's activity. Its content view is a RelativeLayout over the game;
// it becomes TPNEnvironment's current activity when created, forwards its lifecycle, activity
// results and permission results there, and prints each runtime event, standing for the engine's
// Lua event queue.
package org.love2d.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.RelativeLayout;

import br.com.draderex.tpnlibrary.TPNEnvironment;
import plugin.tpnlibrarybase.Callback;
import plugin.tpnlibrarybase.GameActivityInterface;
import plugin.tpnlibrarybase.TPNActivityListener;

/**
 * Registers itself with TPNEnvironment in onCreate, sets EventPrinter as the runtime event
 * dispatcher, then relays lifecycle callbacks after super on the way up and before super on the
 * way down.
 */
public class GameActivity extends Activity implements GameActivityInterface {
    private RelativeLayout contentView;

    /** Prints each event as the engine would queue it for Lua. */
    static class EventPrinter implements Callback {
        @Override
        public void invokeWith(Object... args) {
            invokeWithArray(args);
        }

        @Override
        public void invokeWithLove(Object... args) {
            invokeWithArray(args);
        }

        @Override
        public void invokeWithArray(Object[] args) {
            for (Object event : args) {
                System.out.println("event " + event);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        }
        contentView = new RelativeLayout(this);
        setContentView(contentView);
        TPNEnvironment.onActivityCreated(this);
        TPNEnvironment.changeRuntimeEventDispatcher(new EventPrinter());
    }

    public RelativeLayout getContentView() {
        return contentView;
    }

    @Override
    public Activity get() {
        return this;
    }

    @Override
    public Context getAppContext() {
        return getApplicationContext();
    }

    @Override
    protected void onStart() {
        super.onStart();
        TPNEnvironment.notifyActivityListeners(TPNActivityListener::onStart);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TPNEnvironment.notifyActivityListeners(TPNActivityListener::onResume);
    }

    @Override
    protected void onPause() {
        TPNEnvironment.notifyActivityListeners(TPNActivityListener::onPause);
        super.onPause();
    }

    @Override
    protected void onStop() {
        TPNEnvironment.notifyActivityListeners(TPNActivityListener::onStop);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        TPNEnvironment.notifyActivityListeners(TPNActivityListener::onDestroy);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        TPNEnvironment.onActivityResult(requestCode, resultCode, data);
    }

    /** The sign-in stand-in's account picker: a test account's credential, or a cancel with -Dhost.signin=cancel. */
    @Override
    public void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent,
                                           int flagsMask, int flagsValues, int extraFlags, Bundle options) {
        boolean cancel = "cancel".equals(System.getProperty("host.signin"));
        Intent data = cancel ? null : new Intent().putExtra("id", "player@example.com").putExtra("idToken", "test-id-token");
        // Unlike Android's Activity, which launches the IntentSender, this ignores the sender,
        // fill-in intent, flags and options, and posts the canned result to onActivityResult on
        // the main executor, so it arrives after this call returns.
        getMainExecutor().execute(() -> onActivityResult(requestCode, cancel ? RESULT_CANCELED : RESULT_OK, data));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        TPNEnvironment.notifyPermissionResult(requestCode, permissions, grantResults);
    }
}
