/*
 * Schedules local notifications as alarms and shows them when the alarms fire.
 * scheduleNewNotification takes the next id from the preferences, packs the TrayNotification into
 * a broadcast intent for NotificationReceiver and sets an alarm whose PendingIntent is keyed by
 * that id. The receiver calls show, which posts the notification under the "local" tag with the
 * same id. cancelNotification walks back over every id handed out so far. On Android O and later,
 * show posts to the channel that createDefaultChannel creates.
 */
package br.com.draderex.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import plugin.notifications.R;

/**
 * Local notifications: each is scheduled as an alarm on the elapsed-realtime clock, and
 * NotificationReceiver shows it on the default channel when the alarm fires. Ids count up from 0
 * in the app's preferences until cancelNotification, which cancels and removes them all.
 */
public class NotificationSystem {
    /**
     * One shared instance with no fields of its own; the id counter lives in SharedPreferences.
     */
    private static final NotificationSystem instance = new NotificationSystem();
    /**
     * Tag and id together identify a posted notification, so show and cancelNotification must use
     * the same tag.
     */
    private static final String TAG = "local";

    public static NotificationSystem getInstance() {
        return instance;
    }

    public void createDefaultChannel(Context context) {
        // Channels exist only from API 26; older builders take no channel, so there is nothing to
        // create.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(context.getString(R.string.default_channel_id),
                    context.getString(R.string.default_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(context.getString(R.string.default_channel_description));
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    public void scheduleNewNotification(Context context, double elapsedRealtimeMillis, TrayNotification notification) {
        SharedPreferences preferences = preferences(context);
        // Read and increment: with nextId 3 this notification gets id 3 and 4 is stored. apply
        // updates the in-memory value at once, so a second call right after it gets 4.
        int id = preferences.getInt("nextId", 0);
        preferences.edit().putInt("nextId", id + 1).apply();
        Intent intent = notification.putInto(new Intent(context, NotificationReceiver.class)).putExtra("id", id);
        // The value is an absolute time on the elapsed-realtime clock, not a delay, and the cast
        // drops the fraction (1500.9 becomes 1500).
        alarmManager(context).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, (long) elapsedRealtimeMillis, alarm(context, id, intent));
    }

    public void cancelNotification(Context context) {
        SharedPreferences preferences = preferences(context);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Counts down from nextId - 1 to 0, so nextId 3 cancels ids 2, 1 and 0; with no nextId
        // stored the loop does not run.
        for (int id = preferences.getInt("nextId", 0) - 1; id >= 0; id--) {
            // A bare intent finds the scheduled alarm because PendingIntent matching ignores
            // extras and the request code is the id.
            alarmManager(context).cancel(alarm(context, id, new Intent(context, NotificationReceiver.class)));
            manager.cancel(TAG, id);
        }
        // Removing the counter makes ids start again at 0.
        preferences.edit().remove("nextId").apply();
    }

    void show(Context context, int id, TrayNotification notification) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = notification.build(context, context.getString(R.string.default_channel_id), id);
        Log.i("NotificationSystem", "notify " + id + " " + shown + " " + shown.extras);
        manager.notify(TAG, id, shown);
    }

    /**
     * The id as request code keeps each alarm separate, and FLAG_UPDATE_CURRENT replaces the
     * extras when an id is reused after a cancel.
     */
    private static PendingIntent alarm(Context context, int id, Intent intent) {
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("br.com.draderex.notifications", Context.MODE_PRIVATE);
    }
}
