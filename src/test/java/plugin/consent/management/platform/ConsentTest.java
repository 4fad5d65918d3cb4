/*
 * Drives the consent module from Lua under Robolectric and checks the status table in three cases:
 * before any request, after a request with debug mode forcing the consent form, and after a
 * request without debug mode. Every test starts from the same setup, which loads the module as cmp
 * with debug mode off. That setup also defines status(), which copies the next status reply into
 * the global s.
 */
package plugin.consent.management.platform;

import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.LuaHost;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    private final LuaHost host = new LuaHost();

    @Before
    public void loadModule() {
        // Debug mode starts off, so only a test that turns it on gets the forced consent form.
        host.run("cmp = require 'plugin.consent.management.platform'\n"
                + "cmp.setDebugMode(false)\n"
                + "function status() cmp.getConsentStatus(function(t) s = t end) end");
    }

    @Test
    public void statusBeforeAnyConsentIsNotRequiredWithoutConsent() {
        host.run("status()");
        // Status replies arrive asynchronously, so the host is pumped before s is read; asserting
        // earlier would find s still nil.
        host.pump(100, 5000);
        host.run("assert(s.status == 'NOT_REQUIRED' and s.haveUserConsent == false and s.percentageOfConsent == 0)");
    }

    @Test
    public void requestWithEeaForcedShowsTheFormAndObtainsConsent() {
        // This id's MD5 starts with the byte 0x0c, which the test device's hash writes as "0C".
        Settings.Secure.putString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a");
        // status() is called inside the request callback, so s holds the state after the form was
        // handled.
        host.run("cmp.setDebugMode(true)\n"
                + "cmp.requestConsent(function(r) result = r status() end)");
        host.pump(100, 5000);
        host.run("assert(result.errorCode == 0 and result.errorMessage == '')\n"
                + "assert(s.status == 'OBTAINED' and s.haveUserConsent == true and s.percentageOfConsent == 110)");
    }

    @Test
    public void withoutDebugModeNoFormIsShownAndABadFlagIsALuaError() {
        host.run("cmp.requestConsent(function(r) result = r status() end)\n"
                + "local ok, err = pcall(cmp.setDebugMode, 'yes')\n"
                + "assert(not ok and err:find('boolean expected'))");
        host.pump(100, 5000);
        host.run("assert(result.errorCode == 0 and s.status == 'NOT_REQUIRED' and s.haveUserConsent == false)");
    }
}
