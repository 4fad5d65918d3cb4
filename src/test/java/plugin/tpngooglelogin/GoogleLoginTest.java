/*
 * Runs the tpngooglelogin Lua module's login, logout and revokeAccess under Robolectric and checks
 * the arguments each passes to its callback, which stores them in the Lua global result. Sign-in
 * outcomes are steered by the host.signin system property and by activity results delivered
 * straight to the host activity through its Robolectric shadow.
 */
package plugin.tpngooglelogin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.LuaHost;

@RunWith(RobolectricTestRunner.class)
public class GoogleLoginTest {
    /**
     * Request code the module's sign-in result must carry; results under any other code are to be
     * ignored.
     */
    private static final int REQ_ONE_TAP = 46548491;
    private final LuaHost host = new LuaHost();

    @Before
    public void loadModule() {
        host.run("g = require 'plugin.tpngooglelogin'\n"
                + "function login() g.login(function(...) result = {...} end) end");
    }

    @Test
    public void loginGivesTheIdTokenAndUserIdOfThePickedAccount() {
        host.run("login()");
        host.pump(100, 5000);
        host.run("assert(result[1] == true and result[2].idToken == 'test-id-token' and result[2].userId == 'player@example.com')");
    }

    @Test
    public void aCancelledPickerGivesFalseWithTheMessage() {
        // This property makes the sign-in report a cancel; finally clears it so later tests get a
        // normal sign-in.
        System.setProperty("host.signin", "cancel");
        try {
            host.run("login()");
            host.pump(100, 5000);
        } finally {
            System.clearProperty("host.signin");
        }
        host.run("assert(result[1] == false and result[2] == '16: Cancelled by user.')");
    }

    @Test
    public void aCredentialWithoutIdTokenGivesFalse() {
        host.run("login()");
        // A successful result with an id extra but no id token must give false with Missing id
        // token.
        shadowOf(host.activity).callOnActivityResult(REQ_ONE_TAP, Activity.RESULT_OK, new Intent().putExtra("id", "a@example.com"));
        host.pump(100, 5000);
        host.run("assert(result[1] == false and result[2] == 'Missing id token')");
    }

    @Test
    public void aResultWithAnotherRequestCodeIsIgnored() {
        host.run("login()");
        // The wrong request code leaves result nil, and the normal sign-in still completes once
        // the host is pumped.
        shadowOf(host.activity).callOnActivityResult(REQ_ONE_TAP + 1, Activity.RESULT_OK, new Intent().putExtra("id", "a@example.com"));
        host.run("assert(result == nil)");
        host.pump(100, 5000);
        host.run("assert(result[1] == true and result[2].userId == 'player@example.com')");
    }

    @Test
    public void logoutGivesTrue() {
        host.run("g.logout(function(...) result = {...} end)");
        host.pump(100, 5000);
        host.run("assert(result[1] == true and #result == 1)");
    }

    @Test
    public void revokeAccessGivesTrue() {
        host.run("g.revokeAccess(function(...) result = {...} end)");
        host.pump(100, 5000);
        host.run("assert(result[1] == true and #result == 1)");
    }
}
