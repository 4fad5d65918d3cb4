/*
 * Schedules local notifications from Lua and checks the alarms they set and the notifications
 * shown when Robolectric's main looper is advanced. Further tests cover each notification's
 * channel, colour and LED values, cancellation, the enabled-settings query, and the launch event
 * sent when the game is opened from a notification. fireAndGetOnlyNotification loads the module,
 * runs the given Lua, advances five seconds and requires exactly one shown notification. Callers
 * must therefore have only one notification due within that time.
 */
package plugin.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import br.com.draderex.tpnlibrary.TPNEnvironment;
import host.LuaHost;
import org.love2d.android.GameActivity;
import plugin.tpnlibrarybase.Callback;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final LuaHost host = new LuaHost();
    private final ShadowAlarmManager alarms = shadowOf(host.activity.getSystemService(AlarmManager.class));
    private final ShadowNotificationManager notifications = shadowOf(host.activity.getSystemService(NotificationManager.class));

    private Notification fireAndGetOnlyNotification(String lua) {
        host.run("n = require 'plugin.notifications' " + lua);
        // Advancing the looper clock by five seconds fires every alarm due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, notifications.getAllNotifications().size());
        return notifications.getAllNotifications().get(0);
    }

    @Test
    public void scheduledNotificationsShowAtTheirTimeOnTheDefaultChannel() {
        host.run("n = require 'plugin.notifications'\n"
                + "n.scheduleNotification(5, {alert = 'Hi', messageId = 'm1', iconColor = {0, 0, 1, 1}, led = {timeOn = 500, timeOff = 200}})\n"
                + "n.scheduleNotification(1, {alert = 'Bye'})");
        // Index 1 holds the five-second alarm, as the trigger-time assert shows. It counts elapsed
        // realtime and wakes the device.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(1);
        assertEquals(Arrays.asList(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5000),
                Arrays.asList(alarm.getType(), alarm.getTriggerAtMs()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        List<Notification> shown = notifications.getAllNotifications();
        assertEquals(2, shown.size());
        // The order in which notifications are shown is not relied on, so the Hi notification is
        // picked by its text.
        Notification hi = shown.get(0).extras.getString(Notification.EXTRA_TEXT).equals("Hi") ? shown.get(0) : shown.get(1);
        // iconColor {0, 0, 1, 1} gives red, green, blue and alpha on a 0 to 1 scale, packed as
        // ARGB 0xff0000ff.
        assertEquals(Arrays.asList("default", 0xff0000ff, 500, 200),
                Arrays.asList(hi.getChannelId(), hi.color, hi.ledOnMS, hi.ledOffMS));
    }

    @Test
    public void badColourAndLedFallBackToDefaultsAndBadArgumentsAreLuaErrors() {
        // A colour with a non-number part and a LED table without timeOff both fall back to
        // defaults. A missing alert, or a table as the delay, raises a Lua error, so only the
        // first call schedules anything.
        Notification shown = fireAndGetOnlyNotification("n.scheduleNotification(0, {alert = 'Hi', iconColor = {1, 'x'}, led = {timeOn = 500}})\n"
                + "assert(not pcall(n.scheduleNotification, 5, {messageId = 'm1'}))\n"
                + "assert(not pcall(n.scheduleNotification, {year = 2030}, {alert = 'Hi'}))");
        assertEquals(Arrays.asList(0xff1ab3ff, 1000, 1000), Arrays.asList(shown.color, shown.ledOnMS, shown.ledOffMS));
    }

    @Test
    public void cancelRemovesScheduledAndShownNotifications() {
        // The zero-delay notification is shown while the sixty-second one is still a pending
        // alarm, so the cancel must clear both kinds.
        fireAndGetOnlyNotification("n.scheduleNotification(0, {alert = 'Shown'}) n.scheduleNotification(60, {alert = 'Later'})");
        host.run("n.cancelNotification()");
        assertEquals(Arrays.asList(0, 0), Arrays.asList(alarms.getScheduledAlarms().size(), notifications.size()));
    }

    @Test
    public void userNotificationSettingsFollowWhetherNotificationsAreEnabled() {
        // before is requested while notifications are still enabled. Both replies are read only
        // after the pump.
        host.run("n = require 'plugin.notifications' n.getUserNotificationSettings(function(s) before = s end)");
        notifications.setNotificationsEnabled(false);
        host.run("n.getUserNotificationSettings(function(s) after = s end)");
        host.pump(100, 5000);
        host.run("assert(before == 'authorized' and after == 'unauthorized')");
    }

    @Test
    public void openingTheGameFromANotificationDispatchesLaunchNotificationWithUnknownId() throws Exception {
        Notification shown = fireAndGetOnlyNotification("n.scheduleNotification(0, {alert = 'Hi'})");
        shown.contentIntent.send();
        Intent opened = shadowOf(host.activity.getApplication()).getNextStartedActivity();
        List<Object> events = new ArrayList<>();
        // The dispatcher is swapped in before the activity is created from the opening intent, so
        // the launch event is captured. The event table is its first argument.
        TPNEnvironment.changeRuntimeEventDispatcher(new Callback() {
            public void invokeWith(Object... args) { events.addAll(Arrays.asList(args)); }
            public void invokeWithLove(Object... args) { }
            public void invokeWithArray(Object[] args) { }
        });
        Robolectric.buildActivity(GameActivity.class, opened).create();
        Map<?, ?> event = (Map<?, ?>) events.get(0);
        assertEquals(Arrays.asList("_launchNotification", "local", "unknown"),
                Arrays.asList(event.get("name"), event.get("type"), event.get("messageId")));
    }
}
