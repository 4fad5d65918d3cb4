package br.com.draderex.tpnlibrary;

import android.content.Intent;
import android.util.Log;

import org.love2d.android.GameActivity;

import java.util.function.Consumer;

import plugin.tpnlibrarybase.DataNotification;
import plugin.tpnlibrarybase.TPNActivityListener;
import plugin.tpnlibrarybase.TPNEnvironmentBase;

/**
 * The TPN environment of this app: its activity is the game's GameActivity, which forwards its
 * lifecycle, activity results and permission results here.
 */
public class TPNEnvironment extends TPNEnvironmentBase {
    private static final String TAG = "TPNEnvironment";

    public static GameActivity getActivity() {
        return (GameActivity) TPNEnvironmentBase.getActivity();
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }

    /**
     * Called by the activity as it is created: it becomes the current activity. When a
     * notification opened it, its DataNotification is dispatched as _launchNotification.
     */
    public static void onActivityCreated(GameActivity activity) {
        setCurrentActivity(activity);
        DataNotification launch = (DataNotification) activity.getIntent().getSerializableExtra(DataNotification.class.getName());
        if (launch != null) {
            dispatchLaunchNotificationEvent(launch);
        }
        notifyActivityListeners(TPNActivityListener::onCreate);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        notifyActivityListeners(listener -> listener.onActivityResult(requestCode, resultCode, data));
    }

    /**
     * Registrations made by a listener during the loop take effect after it.
     */
    public static void notifyActivityListeners(Consumer<TPNActivityListener> event) {
        iteratingOverActivityListeners(true);
        try {
            for (TPNActivityListener listener : activityListeners) {
                event.accept(listener);
            }
        } finally {
            iteratingOverActivityListeners(false);
        }
    }
}
