/*
 * Carries one local notification from scheduling to display. putInto writes every field as extras
 * of the alarm's intent, from reads them back into a new instance when the broadcast arrives, and
 * build turns that instance into an Android Notification. The two integer lists are copied into
 * ArrayLists because an Intent carries integer lists only in that form. build expects iconColor to
 * hold at least four entries and ledParameters at least two.
 */
package br.com.draderex.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import plugin.tpnlibrarybase.DataNotification;

/**
 * A notification for the tray: its data, title (the app's name when null), text, sound, RGBA icon
 * colour (0..255 each), whether the app icon is shown large, and the LED's on and off times in ms.
 * It travels to NotificationReceiver as the extras of the alarm's intent.
 */
public class TrayNotification {
    /**
     * Travels as a serializable extra and is also put on the launch intent, so a tap brings it
     * back to the game.
     */
    private final DataNotification data;
    private final String title;
    private final String message;
    private final Uri sound;
    /**
     * Red, green, blue, alpha, in that order.
     */
    private final List<Integer> iconColor;
    private final boolean useLargeIcon;
    /**
     * Index 0 is the LED's on time and index 1 its off time, in milliseconds.
     */
    private final List<Integer> ledParameters;

    public TrayNotification(DataNotification data, String title, String message, Uri sound,
                            List<Integer> iconColor, boolean useLargeIcon, List<Integer> ledParameters) {
        this.data = data;
        this.title = title;
        this.message = message;
        this.sound = sound;
        this.iconColor = iconColor;
        this.useLargeIcon = useLargeIcon;
        this.ledParameters = ledParameters;
    }

    Intent putInto(Intent intent) {
        // The keys must match those that from reads. Neither list may be null here, since copying
        // a null list throws.
        return intent.putExtra(DataNotification.class.getName(), data)
                .putExtra("title", title)
                .putExtra("message", message)
                .putExtra("sound", sound)
                .putIntegerArrayListExtra("iconColor", new ArrayList<>(iconColor))
                .putExtra("useLargeIcon", useLargeIcon)
                .putIntegerArrayListExtra("ledParameters", new ArrayList<>(ledParameters));
    }

    static TrayNotification from(Intent intent) {
        // A missing useLargeIcon reads back as false. The sound comes back through
        // getParcelableExtra because Uri is Parcelable.
        return new TrayNotification((DataNotification) intent.getSerializableExtra(DataNotification.class.getName()),
                intent.getStringExtra("title"), intent.getStringExtra("message"), intent.getParcelableExtra("sound"),
                intent.getIntegerArrayListExtra("iconColor"), intent.getBooleanExtra("useLargeIcon", false),
                intent.getIntegerArrayListExtra("ledParameters"));
    }

    /** Tapping it opens the game's launch activity with the notification's data. */
    @SuppressWarnings("deprecation")
    Notification build(Context context, String channelId, int id) {
        // Uses the extra key that TPNEnvironment.onActivityCreated reads, so the activity a tap
        // opens dispatches the notification's data.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .putExtra(DataNotification.class.getName(), data);
        // The id as request code keeps each notification's PendingIntent distinct; otherwise
        // FLAG_UPDATE_CURRENT would overwrite the extras of earlier notifications.
        PendingIntent open = PendingIntent.getActivity(context, id, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The list is RGBA but Color.argb takes alpha first: [255, 0, 0, 128] becomes argb(128,
        // 255, 0, 0), a half-transparent red.
        int color = Color.argb(iconColor.get(3), iconColor.get(0), iconColor.get(1), iconColor.get(2));
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        // The LED uses the icon colour, and auto-cancel removes the notification from the tray
        // when it is tapped.
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title != null ? title : context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(message)
                .setColor(color)
                .setSound(sound)
                .setLights(color, ledParameters.get(0), ledParameters.get(1))
                .setContentIntent(open)
                .setAutoCancel(true);
        if (useLargeIcon) {
            Drawable icon = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
            // The icon is drawn into a bitmap at its intrinsic size, because the drawable need not
            // be a bitmap.
            Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            icon.draw(new Canvas(bitmap));
            builder.setLargeIcon(bitmap);
        }
        return builder.build();
    }
}
