/*
 * Runs the tpnclevertap Lua module under Robolectric and checks what lands on the CleverTapAPI
 * default instance: its profile map, its events list and its two in-app listener fields. init
 * clears both listener fields before the Lua init call, so the listener checks see only what that
 * call installed.
 */
package plugin.tpnclevertap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.clevertap.android.sdk.CleverTapAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.LuaHost;
import plugin.firebase_messaging.InAppMessageButtonListener;

@RunWith(RobolectricTestRunner.class)
public class CleverTapTest {
    private final LuaHost host = new LuaHost();
    private CleverTapAPI cleverTap;

    @Before
    public void init() {
        cleverTap = CleverTapAPI.getDefaultInstance(host.activity);
        cleverTap.inAppNotificationListener = null;
        cleverTap.inAppNotificationButtonListener = null;
        host.run("ct = require 'plugin.tpnclevertap'\n"
                + "ct.init({accountId = 'A', accountToken = 'T'})");
    }

    private Object[] lastEvent() {
        // Needs at least one recorded event: with an empty list the index is -1 and get throws.
        return cleverTap.events.get(cleverTap.events.size() - 1);
    }

    @Test
    public void initSetsUpChannelAndListeners() {
        // If init made no channel with id notification, this is null and the next line throws
        // instead of failing an assertion.
        NotificationChannel channel = host.activity.getSystemService(NotificationManager.class).getNotificationChannel("notification");
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
        assertNotNull(cleverTap.inAppNotificationListener);
        // assertSame: the button listener must be the one InAppMessageButtonListener instance from
        // the firebase_messaging plugin.
        assertSame(InAppMessageButtonListener.getInstance(), cleverTap.inAppNotificationButtonListener);
    }

    @Test
    public void userIdAndPropertiesOfEachTypeReachTheProfileAndATableIsIgnored() {
        host.run("ct.setUserId('user-7')\n"
                + "ct.setUserProperty('vip', true) ct.setUserProperty('level', 3)\n"
                + "ct.setUserProperty('city', 'Recife') ct.setUserProperty('bag', {1})");
        Map<String, Object> profile = cleverTap.profile;
        assertEquals("user-7", profile.get("Identity"));
        assertEquals(true, profile.get("vip"));
        // The Lua integer 3 is expected as the Double 3.0.
        assertEquals(3.0, profile.get("level"));
        assertEquals("Recife", profile.get("city"));
        assertFalse(profile.containsKey("bag"));
    }

    @Test
    public void trackPushesTheEventWithItsProperties() {
        host.run("ct.track('level_up', {level = 4, mode = 'hard'})");
        // Numeric properties are expected as doubles, so level 4 arrives as 4.0.
        assertEquals(Arrays.asList("level_up", Map.of("level", 4.0, "mode", "hard")), Arrays.asList(lastEvent()));
    }

    @Test
    public void logPurchasePushesAChargedEventWithOneItem() {
        host.run("ct.logPurchase('gems_100', 1.99, 'USD')");
        // The Charged event carries price, currency and the fixed category IAP, plus a one-item
        // list whose quantity is the Integer 1.
        assertEquals(Arrays.asList("Charged", Map.of("Price", 1.99, "Currency Code", "USD", "Category", "IAP"),
                List.of(Map.of("Product ID", "gems_100", "Quantity", 1))), Arrays.asList(lastEvent()));
    }

    @Test
    public void inAppMessageCallbackSetHereReceivesAClick() {
        host.run("ct.setInAppMessageCallback(function(p, ok) click = {p, ok} end)");
        // Calls the installed button listener directly with a mutable map whose kv entry holds the
        // link; the Lua callback must then get that link and false.
        cleverTap.inAppNotificationButtonListener.onInAppButtonClick(new HashMap<>(Map.of("kv", "garage://3")));
        host.pump(100, 5000);
        assertEquals("garage://3", host.startedActivities.get(0).getDataString());
        host.run("assert(click[1] == 'garage://3' and click[2] == false)");
    }
}
