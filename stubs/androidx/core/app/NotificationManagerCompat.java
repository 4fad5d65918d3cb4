// Stand-in for AndroidX Core's NotificationManagerCompat: whether the app may show notifications,
// asked of the platform's NotificationManager.
package androidx.core.app;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

public class NotificationManagerCompat {
    private final NotificationManager manager;

    private NotificationManagerCompat(NotificationManager manager) {
        this.manager = manager;
    }

    public static NotificationManagerCompat from(Context context) {
        Log.d("NotificationManagerCompat", "from " + context);
        return new NotificationManagerCompat((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Always asks the platform NotificationManager, unlike AndroidX, which checks app ops below
     * API 24.
     */
    public boolean areNotificationsEnabled() {
        boolean enabled = manager.areNotificationsEnabled();
        Log.d("NotificationManagerCompat", "areNotificationsEnabled " + enabled);
        return enabled;
    }
}
