/*
 * Exercises the messaging plugin's Android entry points. The application start dispatches a
 * registration event with the messaging token to Lua. The listener service shows and logs pushes
 * and handles new tokens. The in-app button listener opens links and calls Lua back. Checks go
 * through Robolectric shadows for notifications, started activities and logs, with messages()
 * turning a log tag's entries into text for regex or equality asserts.
 */
package plugin.firebase_messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.InAppNotificationButtonListener;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.naef.jnlua.ModuleFunction;
import com.naef.jnlua.NamedJavaFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import br.com.draderex.tpnlibrary.TPNEnvironment;
import host.LuaHost;
import plugin.tpnlibrarybase.LuaCallback;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private final LuaHost host = new LuaHost();
    /**
     * Read when the test instance is built, before the test body runs, so the new-token test can
     * compare it with the second logged line.
     */
    private final String installationId = FirebaseInstallations.getInstance().getId().getResult();

    /**
     * Takes alternating keys and values; an odd count reads past the array end. For example,
     * message("other", "x") gives a bundle with the single pair other=x.
     */
    private static RemoteMessage message(String... keyValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    private static String messages(String tag) {
        StringBuilder text = new StringBuilder();
        // Each entry becomes its message, plus a space and the exception's message when it carries
        // one, then a newline.
        ShadowLog.getLogsForTag(tag).forEach(item -> text.append(item.msg).append(item.throwable == null ? "" : " " + item.throwable.getMessage()).append('\n'));
        return text.toString();
    }

    @Test
    public void appStartDispatchesRegistrationWithTheMessagingToken() {
        // Registers a Lua module named events so Lua can install its own function as the runtime
        // event dispatcher before the application start is replayed.
        host.lua.register("events", new NamedJavaFunction[]{new ModuleFunction("set", L -> {
            TPNEnvironment.changeRuntimeEventDispatcher(LuaCallback.fromLua(L, 1));
            return 0;
        })});
        host.run("events.set(function(e) if e.name == '_firebase' then reg = e end end)");
        assertTrue(RuntimeEnvironment.getApplication() instanceof CRMApplicationService);
        // onCreate is called here, after the dispatcher is installed, so the registration event
        // reaches the Lua handler that sets reg.
        RuntimeEnvironment.getApplication().onCreate();
        host.pump(500, 5000);
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        host.run("assert(reg.type == 'registration' and reg.token == '" + token + "')");
    }

    @Test
    public void pushIsShownAndLoggedAndOneWithoutCleverTapPayloadIsReported() {
        MessageListenerService service = Robolectric.setupService(MessageListenerService.class);
        // Only the first message carries wzrk_pn; its nt and nm values become the title and text
        // of the one shown notification. The second message is logged and reported but not shown.
        service.onMessageReceived(message("wzrk_pn", "true", "nt", "Sale", "nm", "Half price", "from", "123"));
        service.onMessageReceived(message("other", "x"));
        List<Notification> shown = shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Sale", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        String analytics = messages("FirebaseAnalytics");
        // (?s) lets .* cross newlines, so each part of the pattern matches one logged event, in
        // order.
        assertTrue(analytics, analytics.matches("(?s)logEvent tp_push_received .*nm=Half price.*\nlogEvent tp_push_received .*other=x.*\n"));
        String reported = messages("TPNEnvironment");
        assertTrue(reported, reported.matches("logException Invalid remoteMessage for Push Notification. Got: \\{other=x\\}\n"));
    }

    @Test
    public void newTokenFetchesTheInstallationId() {
        Robolectric.setupService(MessageListenerService.class).onNewToken("fcm-token");
        // Idling the main looper lets the installation id lookup complete, which adds the second
        // log line after the token itself.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onNewToken: fcm-token\nonNewToken: " + installationId + "\n", messages("FirebaseMessagingService"));
    }

    @Test
    public void inAppButtonOpensItsUrlOrRawTextAndCallsLuaBack() {
        host.run("msg = require 'plugin.firebase_messaging'\n"
                + "require('plugin.tpnclevertap').init({accountId = 'A', accountToken = 'T'})\n"
                + "clicks = {} msg.setInAppMessageCallback(function(p, ok) clicks[#clicks + 1] = {p, ok} end)");
        InAppNotificationButtonListener button = CleverTapAPI.getDefaultInstance(host.activity).inAppNotificationButtonListener;
        // There are three payloads. JSON with a url opens that url. Raw text is opened as it
        // stands. JSON without a url opens nothing, but still reaches Lua.
        for (String payload : new String[]{"{\"url\": \"https://example.org\"}", "market://details?id=x", "{\"a\": 1}"}) {
            button.onInAppButtonClick(new HashMap<>(Map.of("kv", payload)));
            host.pump(100, 5000);
        }
        assertEquals(2, host.startedActivities.size());
        for (Intent intent : host.startedActivities) {
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
        }
        assertEquals("https://example.org", host.startedActivities.get(0).getDataString());
        assertEquals("market://details?id=x", host.startedActivities.get(1).getDataString());
        assertEquals(2, ShadowLog.getLogsForTag("TPNEnvironment").size());
        // With true as its fourth argument, find matches plain text, so the dot in example.org is
        // literal. The second value is false only for the raw text payload.
        host.run("assert(#clicks == 3 and clicks[1][1]:find('example.org', 1, true) and clicks[1][2] == true)\n"
                + "assert(clicks[2][1] == 'market://details?id=x' and clicks[2][2] == false)\n"
                + "assert(clicks[3][1] == '{\"a\": 1}' and clicks[3][2] == true)");
    }
}
