/*
 * Tests the AppLovin factory module from Lua: init and consent, interstitial, rewarded and app
 * open ads, banners, Google consent calls, the mediation debugger and teardown. The setup picks an
 * xhdpi screen before building the host. It then creates the module, a seen log with has() for
 * lookups, and the init callback. run() and init() pump after each call so callbacks land before
 * the asserts. The teardown destroys the activity unless a test already did so.
 */
package plugin.tpnapplovinfactory;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.ads.MaxAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import host.LuaHost;

@RunWith(RobolectricTestRunner.class)
public class AppLovinTest {
    private LuaHost host;

    @Before
    public void loadModule() {
        // xhdpi means density 2, so the 320 by 50 banner comes out as 640 by 100 pixels. The
        // qualifiers are set before the host is built so the activity uses them.
        RuntimeEnvironment.setQualifiers("+xhdpi");
        host = new LuaHost();
        // seen lists each callback as "name arg1 arg2 ..."; has(s) finds one.
        host.run("m = require('plugin.tpnapplovinfactory').new() seen = {}\n"
                + "function on(name) return function(...) local t = {name} for i = 1, select('#', ...) do "
                + "t[#t + 1] = tostring((select(i, ...))) end seen[#seen + 1] = table.concat(t, ' ') end end\n"
                + "function has(s) for _, v in ipairs(seen) do if v == s then return true end end return false end\n"
                + "m.registerInitCallback(on('init'))");
    }

    @After
    public void destroy() {
        // The destroy-callbacks test destroys the activity itself, so the teardown is skipped
        // there.
        if (!host.activity.isDestroyed()) {
            host.controller.pause().stop().destroy();
        }
    }

    private void init() {
        host.run("m.init({hasUserConsent = true})");
        host.pump(100, 5000);
    }

    private void run(String lua) {
        host.run(lua);
        host.pump(100, 5000);
    }

    private int logs(String tag, String text) {
        // Counts entries under the tag whose message contains the text anywhere, not only exact
        // matches.
        return (int) ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count();
    }

    @Test
    public void callsBeforeInitReportNoAvailabilityThenInitPassesTheConsentAndCallsBack() {
        run("m.registerInterstitialAvailabilityChanged(on('inter')) m.registerIncentivizedAvailabilityChanged(on('rew'))\n"
                + "m.cacheInterstitial('a') m.cacheIncentivized('b')");
        // Before init, each cache call reports its zone unavailable with no network name, and no
        // init entry appears yet.
        host.run("assert(has('inter a false nil') and has('rew b false nil') and not has('init'))");
        run("m.init({hasUserConsent = false})");
        host.run("assert(seen[#seen] == 'init')");
        // Exactly one such log shows that the consent flag from init reaches the SDK once.
        assertEquals(1, logs("AppLovinSdk", "setHasUserConsent false"));
    }

    @Test
    public void interstitialLoadsOncePerZoneShowsWithRevenueAndClosesAtOnceWhenUncached() {
        init();
        run("m.registerInterstitialAvailabilityChanged(on('avail')) m.registerInterstitialDisplayedCallback(on('shown'))\n"
                + "m.registerInterstitialClosedCallback(on('closed')) m.registerAdRevenue(function(t) rev = t end)\n"
                + "m.cacheInterstitial('inter1') m.cacheInterstitial('inter1')");
        // seen holds only the init entry and one availability entry, so caching the same zone
        // twice loads it once.
        run("assert(#seen == 2 and has('avail inter1 true AppLovin') and m.hasInterstitialReady('inter1'))\n"
                + "m.showInterstitial('inter1', 'menu')");
        host.run("assert(has('shown menu AppLovin') and seen[#seen] == 'closed inter1 menu AppLovin')\n"
                + "assert(rev.adUnitId == 'inter1' and rev.revenue > 0 and rev.countryCode == 'US' and rev.adFormat == 'INTER')\n"
                + "assert(rev.adLocation == 'menu' and rev.networkName == 'AppLovin' and not m.hasInterstitialReady('inter1'))\n"
                + "m.showInterstitial('inter1', 'menu') assert(seen[#seen] == 'closed inter1 nil nil')");
    }

    @Test
    public void rewardedWithoutFillIsUnavailableANotReadyShowClosesAShownOneCompletes() {
        init();
        run("m.registerIncentivizedAvailabilityChanged(on('avail')) m.registerIncentivizedClosed(on('closed'))\n"
                + "m.cacheIncentivized('') m.cacheIncentivized('early')\n"
                + "m.showIncentivized('early') m.cacheIncentivized('rew1')");
        // The empty id leaves two spaces in its entry. Showing early before its load finished
        // closes with false where a shown ad gives true.
        run("assert(has('closed early false true nil nil') and has('avail  false nil'))\n"
                + "m.showIncentivized('rew1', 'shop')");
        host.run("assert(seen[#seen] == 'closed rew1 true true shop AppLovin')");
    }

    @Test
    public void appOpenShowsWhenAskedAndOnTheActivitysNextStart() {
        init();
        run("m.registerAppOpenDisplayedCallback(on('shown')) m.registerAppOpenClosedCallback(on('closed'))\n"
                + "m.setupAppOpenPlacementId('open1', true) m.enableAppOpen()");
        run("m.showAppOpen()");
        run("assert(seen[#seen] == 'closed open1 AppResume AppLovin' and has('shown AppResume AppLovin'))\n"
                + "seen = {} host.restart()");
        host.run("assert(seen[1] == 'shown AppResume AppLovin' and seen[2] == 'closed open1 AppResume AppLovin')");
    }

    @Test
    public void appOpenLoadRetriesWaitTwiceAsLongEachTime() {
        init();
        host.run("m.setupAppOpenPlacementId('', true)");
        host.pump(3500, 3500); // failures at about 0, 1 and 3 seconds
        // Waits of one and then two seconds put the third failure near three seconds. The next
        // wait of four seconds would put a fourth near seven, past the pumped time, so exactly
        // three are logged.
        assertEquals(3, logs("TPNAppLovin", "failedToReceiveAd"));
    }

    @Test
    public void bannerTakesItsFirstIdShowsInPixelsOverTheContentAndHides() {
        run("m.registerBannerAvailabilityChanged(on('avail')) m.registerAdRevenue(function(t) rev = t end)\n"
                + "m.setupBanner('ban1', 320, 50) m.setupBanner('other', 10, 10) m.destroyBanner() m.showBanner('bottom')");
        host.run("assert(has('avail ban1 true AppLovin') and not has('avail other true AppLovin') and rev.adFormat == 'BANNER')");
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        // The banner frame is the last child added to the content view.
        ViewGroup frame = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertEquals(640, frame.getLayoutParams().width);
        assertEquals(100, frame.getLayoutParams().height);
        assertEquals(MaxAdView.class, frame.getChildAt(0).getClass());
        run("m.destroyBanner()");
        // Destroying the banner hides the frame rather than removing it.
        assertEquals(View.INVISIBLE, frame.getVisibility());
    }

    @Test
    public void googleCmpFunctionsAnswerThroughGoogleCmp() {
        run("m.googleCMPEnableDebugGeographyEEA(true)\n"
                + "m.googleCMPRequestConsent(function(r) req = r m.googleCMPStatus(function(s) st = s end) end)");
        host.run("m.googleCMPEnableDebugGeographyEEA()\n"
                + "assert(req.errorCode == 0 and st.status == 'OBTAINED' and st.haveUserConsent == true)");
    }

    @Test
    public void debuggerWaitsForInitAndVideoAndBlockCallbacksAreRegistered() {
        host.run("m.showMediationDebugger()");
        // The call before init logs nothing. Only one log appears after init, so the early call is
        // not replayed.
        assertEquals(0, logs("AppLovinSdk", "showMediationDebugger"));
        init();
        host.run("m.showMediationDebugger() m.registerBlockInterface(on('block'))\n"
                + "assert(not pcall(m.registerVideoCallbacks, on('start')))\n"
                + "m.registerVideoCallbacks(on('start'), on('end'))");
        assertEquals(1, logs("AppLovinSdk", "showMediationDebugger"));
    }

    @Test
    public void theActivitysDestroyDiscardsTheCallbacks() {
        init();
        run("m.registerInterstitialAvailabilityChanged(on('avail')) m.registerAdRevenue(on('rev'))");
        host.controller.pause().stop().destroy();
        run("m.cacheInterstitial('inter1') m.showInterstitial('inter1', 'x')");
        // Only the init entry remains, so callbacks registered before the destroy no longer fire.
        host.run("assert(#seen == 1)");
    }
}
