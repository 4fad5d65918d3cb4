// Engine stand-in, the host: builds the GameActivity under Robolectric, runs Lua on a LuaState, and
// pumps the main looper and the queued Lua callbacks as the engine's event loop would. It answers
// permission requests as a person would, prints the activities the game starts, and delivers the
// outside world's events (a push, a new token, an in-app button click, a notification tap).
// Settings (system properties): host.uri, the URI the game was opened with; host.permissions=deny.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.InAppNotificationButtonListener;
import com.google.firebase.messaging.RemoteMessage;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.ModuleFunction;
import com.naef.jnlua.NamedJavaFunction;

import br.com.draderex.tpnlibrary.TPNEnvironment;

import org.love2d.android.GameActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import plugin.firebase_messaging.MessageListenerService;

public class LuaHost {
    public final ActivityController<GameActivity> controller;
    public final GameActivity activity;
    public final LuaState lua = new LuaState();
    /** Every intent the game started, in order. */
    public final List<Intent> startedActivities = new ArrayList<>();
    private ShadowActivity.PermissionsRequest answeredRequest;

    public LuaHost() {
        ntp.NtpServer.start(); // network time for plugin.nativemisc (unless -Dtruetime.ntpHost is given)
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String uri = System.getProperty("host.uri", "");
        if (!uri.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        }
        ShadowAlarmManager.setAutoSchedule(true); // alarms fire as the pump advances the clock
        TPNEnvironment.changeRuntimeEventDispatcher(null); // a new process: events wait for this activity's dispatcher
        ProcessLifecycleOwner.init(RuntimeEnvironment.getApplication()); // the app starts, as lifecycle-process's provider would
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        activity = controller.get();
        // Lua moves the activity through its lifecycle: host.restart() stops and starts it again,
        // host.destroy() ends it. The outside world's events: host.push(data), host.newToken(token),
        // host.inAppButton(payload) and host.tapNotification().
        lua.register("host", new NamedJavaFunction[]{
                new ModuleFunction("restart", L -> { controller.pause().stop().restart().resume(); return 0; }),
                new ModuleFunction("destroy", L -> { controller.pause().stop().destroy(); return 0; }),
                new ModuleFunction("push", L -> { push(L.checkStringKeysMap(1, String.class)); return 0; }),
                new ModuleFunction("newToken", L -> { Robolectric.setupService(MessageListenerService.class).onNewToken(L.checkString(1)); return 0; }),
                new ModuleFunction("inAppButton", L -> { inAppButton(L.checkStringKeysMap(1, String.class)); return 0; }),
                new ModuleFunction("tapNotification", L -> { tapNotification(); return 0; })});
        lua.pop(1);
    }

    /** A push with these string data arrives: Android creates the messaging service and hands it the message. */
    private void push(Map<String, String> data) {
        Bundle bundle = new Bundle();
        data.forEach(bundle::putString);
        Robolectric.setupService(MessageListenerService.class).onMessageReceived(new RemoteMessage(bundle));
    }

    /** CleverTap reports a click on an in-app message button to the listener it was given. */
    private void inAppButton(Map<String, String> payload) {
        InAppNotificationButtonListener listener = CleverTapAPI.getDefaultInstance(activity).inAppNotificationButtonListener;
        if (listener == null) {
            System.out.println("inAppButton: CleverTap holds no button listener (plugin.tpnclevertap.init was not called)");
        } else {
            listener.onInAppButtonClick(new HashMap<>(payload));
        }
    }

    /**
     * The user waits (pumping, at most thirty seconds) for a notification to show and taps it: its
     * content intent opens the game, whose activity is created with that intent.
     */
    private void tapNotification() {
        ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        List<Notification> shown = notifications.getAllNotifications();
        List<Notification> posted = new ArrayList<>();
        for (long start = System.currentTimeMillis(); posted.isEmpty() && System.currentTimeMillis() - start < 30000; ) {
            turn();
            posted = notifications.getAllNotifications();
            posted.removeAll(shown);
        }
        if (posted.isEmpty()) {
            System.out.println("tapNotification: no notification showed");
            return;
        }
        try {
            posted.get(0).contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        Robolectric.buildActivity(GameActivity.class, nextStartedActivity()).setup();
    }

    public void runFile(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            run(in, path);
        }
    }

    public void run(String script) {
        run(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)), "script");
    }

    private void run(InputStream in, String name) {
        lua.load(in, name);
        lua.call(0, 0);
    }

    /** Pumps until nothing has happened for quietMillis and no alarm is pending, or maxMillis have passed. */
    public void pump(long quietMillis, long maxMillis) {
        long start = System.currentTimeMillis();
        long lastBusy = start;
        for (long now = start; (now - lastBusy < quietMillis || alarmPending()) && now - start < maxMillis; now = System.currentTimeMillis()) {
            if (turn()) {
                lastBusy = System.currentTimeMillis();
            }
        }
    }

    /** One step, or, when nothing happened, ten milliseconds of waiting (the clock advances as well). */
    private boolean turn() {
        if (step()) {
            return true;
        }
        sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        return false;
    }

    /** One turn of the event loop; true when something happened. */
    public boolean step() {
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idle();
        busy |= lua.runQueuedCalls() > 0;
        busy |= answerPermissionRequest();
        busy |= collectStartedActivities();
        return busy;
    }

    private boolean alarmPending() {
        return shadowOf(activity.getSystemService(AlarmManager.class)).peekNextScheduledAlarm() != null;
    }

    private boolean answerPermissionRequest() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answeredRequest) {
            return false;
        }
        answeredRequest = request;
        boolean deny = "deny".equals(System.getProperty("host.permissions"));
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = deny ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        }
        if (deny) {
            shadowOf((Application) RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
        } else {
            shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        System.out.println("permission " + String.join(",", request.requestedPermissions) + (deny ? " denied" : " granted"));
        // As Activity.dispatchRequestPermissionsResult does: the request is over, so a new one may follow.
        org.robolectric.util.ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    /**
     * Robolectric hands the started intents back newest first: they are listed oldest first.
     * Permission requests are answered above, not listed.
     */
    private boolean collectStartedActivities() {
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = nextStartedActivity()) != null; ) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                started.add(0, intent);
            }
        }
        for (Intent intent : started) {
            startedActivities.add(intent);
            System.out.println("started " + describe(intent));
        }
        return !started.isEmpty();
    }

    private Intent nextStartedActivity() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent != null ? intent : shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Action, type, data and extras, with intents among the extras described the same way. */
    public static String describe(Intent intent) {
        StringBuilder text = new StringBuilder("{action=" + intent.getAction() + ", type=" + intent.getType() + ", data=" + intent.getData());
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? new java.util.TreeSet<String>() : new java.util.TreeSet<>(extras.keySet())) {
            Object value = extras.get(key);
            text.append(", ").append(key).append('=').append(value instanceof Intent ? describe((Intent) value) : value);
        }
        return text.append('}').toString();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
