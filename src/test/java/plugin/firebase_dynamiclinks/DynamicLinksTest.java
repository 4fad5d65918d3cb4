/*
 * Checks that the dynamic links module gives Lua the deep link the host was opened with, decoded
 * from the link query parameter, or an empty string when there is none.
 */
package plugin.firebase_dynamiclinks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.LuaHost;

@RunWith(RobolectricTestRunner.class)
public class DynamicLinksTest {
    private static final String FETCH = "dl = require 'plugin.firebase_dynamiclinks'\n"
            + "dl.init(function(l) link = l end) dl.fetchDeeplink()";

    @Test
    public void fetchGivesTheDeepLinkTheGameWasOpenedWith() {
        // The host reads host.uri only while it is being built, so the property is cleared in
        // finally and cannot reach later tests, even if construction throws. Decoding %3A, %2F,
        // %3F and %3D gives the asserted link.
        System.setProperty("host.uri", "https://game.page.link/?link=https%3A%2F%2Fgame.example%2Fshop%3Fitem%3D3&apn=x");
        LuaHost host;
        try {
            host = new LuaHost();
        } finally {
            System.clearProperty("host.uri");
        }
        host.run(FETCH);
        host.pump(100, 5000);
        host.run("assert(link == 'https://game.example/shop?item=3', link)");
    }

    @Test
    public void withoutALinkFetchGivesAnEmptyStringAndInitNeedsAFunction() {
        LuaHost host = new LuaHost();
        host.run(FETCH + "\nlocal ok, err = pcall(dl.init)\n"
                + "assert(not ok and err:find('function expected'))");
        host.pump(100, 5000);
        host.run("assert(link == '')");
    }
}
