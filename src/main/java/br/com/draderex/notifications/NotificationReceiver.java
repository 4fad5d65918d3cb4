package br.com.draderex.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Declared in the manifest: receives the alarm of a scheduled notification and shows it.
 */
public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationSystem.getInstance().show(context, intent.getIntExtra("id", 0), TrayNotification.from(intent));
    }
}
