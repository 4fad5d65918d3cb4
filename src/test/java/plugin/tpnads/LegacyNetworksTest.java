/*
 * Each test loads one older ad network module through load(), drives init, caching and showing
 * from Lua, and compares the pumped callback log through expect(). The log order shows a show
 * reporting video start, close, video end and renewed availability in sequence. It also shows
 * placements routed to the interstitial or incentivized callbacks by the incentivizedPlacementIds
 * list.
 */
package plugin.tpnads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import host.LuaHost;

/** The older ad modules joined to plugin.tpnads: each inits, caches, shows and reports through Lua. */
@RunWith(RobolectricTestRunner.class)
public class LegacyNetworksTest {
    private final LuaHost host = new LuaHost();

    /** Loads the module as m, logging each callback as one line of its arguments. */
    private void load(String module) {
        // select('#', ...) counts trailing nils and each argument goes through tostring, so a nil
        // argument still appears as the word nil. The module text is spliced into Lua code, so
        // callers pass either a quoted name or a call expression.
        host.run("m = require " + module + "\nlog = {}\n"
                + "local function on(tag) return function(...) local t = {tag}\n"
                + "  for i = 1, select('#', ...) do t[#t + 1] = tostring((select(i, ...))) end\n"
                + "  log[#log + 1] = table.concat(t, ' ') end end\n"
                + "m.registerInterstitialAvailabilityChanged(on 'ia') m.registerInterstitialLoadedCallback(on 'il')\n"
                + "m.registerInterstitialClosedCallback(on 'ic') m.registerIncentivizedAvailabilityChanged(on 'ra')\n"
                + "m.registerIncentivizedClosed(on 'rc') m.registerVideoCallbacks(on 'vs', on 've')");
    }

    private void expect(String log) {
        host.pump(100, 5000);
        // Entries are joined with ';', and the actual log is passed as the assert message, so a
        // mismatch shows what arrived.
        host.run("local got = table.concat(log, ';') assert(got == '" + log + "', got)");
    }

    @Test
    public void vungleShowsBothAdsAndRoutesAutoCachedPlacementsByTheIncentivizedList() {
        load("('plugin.tpnvunglefactory').new()");
        host.run("m.init{appId = 'app', hasUserConsent = true, incentivizedPlacementIds = {'R'}}\n"
                + "m.cacheInterstitial('I') m.cacheIncentivized('R')");
        expect("ia I true nil;ra R true nil");
        host.run("m.showInterstitial('I') m.showIncentivized('R') log = {}");
        expect("vs;ic I nil nil;ve;ia I true nil;vs;rc R true true nil nil;ve;ra R true nil");
    }

    @Test
    public void unityClosesAtOnceWhenNothingIsReadyAndRoutesPlacementsByTheIncentivizedList() {
        load("'plugin.tpnunityads'");
        host.run("m.init{appId = 'game', hasUserConsent = false, incentivizedPlacementIds = {'R'}}\n"
                + "m.cacheInterstitial('I') m.cacheIncentivized('R') m.showIncentivized('')\n"
                + "m.showInterstitial('I') m.showIncentivized('R')");
        // An empty placement with nothing ready closes at once without a reward. The empty
        // placement leaves two spaces between rc and false.
        expect("ia I true nil;ra R true nil;rc  false true nil nil;"
                + "vs;ic I nil nil;ve;ia I true nil;vs;rc R true true nil nil;ve;ra R true nil");
    }

    @Test
    public void tapjoyEnforcesARefusedConsentRewardsACompletedVideoOnceAndResetsTheFlag() {
        load("'plugin.tpntapjoy'");
        host.run("m.init{sdkKey = 'key', hasUserConsent = false} m.cacheInterstitial('I') m.cacheIncentivized('R')");
        expect("ia I true nil;ra R true nil");
        // A refused consent must reach the network's SDK, where it is logged as subjectToGDPR
        // true.
        assertTrue(ShadowLog.getLogsForTag("Tapjoy").stream().anyMatch(l -> l.msg.equals("subjectToGDPR true")));
        host.run("m.showInterstitial('I') m.showIncentivized('R') log = {}");
        expect("ic I nil nil;rc R true true nil nil");
        host.run("m.showIncentivized('R')");
        // The log was not cleared, so the repeated show adds one entry. That entry carries false
        // as the reward flag, so the completed video was rewarded only once.
        expect("ic I nil nil;rc R true true nil nil;rc R false true nil nil");
    }

    @Test
    public void ironSourceReportsItsRewardOnCloseWithoutPlacement() {
        load("'plugin.tpnsupersonic'");
        host.run("m.init{appKey = 'key', userId = 'u1', hasUserConsent = true} m.cacheInterstitial('zone')");
        // IronSource reports incentivized availability without a placement, so the first value
        // after ra is nil.
        expect("ra nil true nil;il true nil");
        host.run("m.showInterstitial('zone') m.cacheIncentivized('any') m.showIncentivized() log = {}");
        expect("ic nil nil nil;ra nil false nil;rc nil true true nil nil;ra nil true nil");
    }

    @Test
    public void networksWithoutTheirOwnGoThroughGoogleCmpAndLogTheMissingDebugger() {
        load("'plugin.tpnunityads'");
        host.run("m.googleCMPEnableDebugGeographyEEA(true)\n"
                + "m.googleCMPRequestConsent(function(r) result = r m.googleCMPStatus(function(t) s = t end) end)\n"
                + "m.showMediationDebugger()");
        host.pump(100, 5000);
        host.run("m.googleCMPEnableDebugGeographyEEA(false)\n"
                + "assert(result.errorCode == 0 and s.status == 'OBTAINED' and s.haveUserConsent == true)");
        // This network has no mediation debugger, so the call only leaves a TPNAdNetwork log
        // entry.
        assertFalse(ShadowLog.getLogsForTag("TPNAdNetwork").isEmpty());
    }
}
