/*
 * Opens a web view through the tpnwebview Lua module and checks the views it adds to the
 * activity's content layout and the events it returns to Lua. open passes four callbacks that each
 * append their name and arguments to the Lua list got, then loads a page. Tests reach the WebView
 * as child 0 and the loading ImageButton as child 1, and drive the WebViewClient by hand through
 * its Robolectric shadow.
 */
package plugin.tpnwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.LuaHost;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private final LuaHost host = new LuaHost();
    private final RelativeLayout content = host.activity.getContentView();

    private void open(int width, int height) {
        host.run("web = require 'plugin.tpnwebview'\ngot = {}\n"
                + "local function keep(name) return function(...) got[#got + 1] = name .. ' ' .. table.concat({...}, ' ') end end\n"
                + "web.newWebView(10, 20, " + width + ", " + height + ", keep('intent'), keep('error'), keep('started'), keep('finished'))\n"
                + "web.webViewLoadRequest('https://example.test/page')");
        host.pump(100, 5000);
    }

    private static void assertBox(View view, float x, float y, int width, int height) {
        // Compares position and layout size as one string, so a failure shows all four values
        // together.
        assertEquals(x + " " + y + " " + width + " " + height,
                view.getX() + " " + view.getY() + " " + view.getLayoutParams().width + " " + view.getLayoutParams().height);
    }

    @Test
    public void pageEventsReachLuaAndTheFinishedPageDropsTheLoadingImage() {
        open(300, 200);
        WebView webView = (WebView) content.getChildAt(0);
        assertTrue(content.getChildAt(1) instanceof ImageButton);
        assertEquals("https://example.test/page", shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> false);
        client.onPageStarted(webView, "https://example.test/page", null);
        client.onReceivedHttpError(webView, request, new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        client.onReceivedError(webView, request, new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "no host"; }
        });
        // An intent: URL must be taken over by the client, returning true, and reported through
        // the intent callback.
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://open#Intent;end"));
        client.onPageFinished(webView, "https://example.test/page");
        host.pump(100, 5000);
        // The finished page removes the loading image, leaving only the WebView.
        assertEquals(1, content.getChildCount());
        // HTTP errors pass status code and reason; other errors pass error code and description.
        host.run("assert(table.concat(got, '|') == 'started https://example.test/page|error 404 Not Found|error -2 no host|"
                + "intent intent://open#Intent;end|finished https://example.test/page', table.concat(got, '|'))");
    }

    @Test
    public void boundingBoxMovesBothViewsAndRemoveSelfTwiceRemovesThemOnceAfterWhichCallsDoNothing() {
        open(300, 200);
        host.run("web.webViewSetBoundingBox(5, 6, 70, 80)");
        host.pump(100, 5000);
        assertBox(content.getChildAt(0), 5, 6, 70, 80);
        assertBox(content.getChildAt(1), 5, 6, 70, 80);
        // The second removeSelf must do nothing, and later calls on the removed view must leave
        // the layout empty.
        host.run("web.webViewRemoveSelf()\nweb.webViewRemoveSelf()");
        host.pump(100, 5000);
        host.run("web.webViewSetBoundingBox(1, 2, 3, 4) web.webViewLoadRequest('https://example.test/other')");
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void bothSizesNegativeFillTheParent() {
        // With both sizes negative, the views sit at 0,0 and fill the parent rather than using the
        // given 10, 20 and size.
        open(-3, -4);
        assertBox(content.getChildAt(0), 0, 0, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        assertBox(content.getChildAt(1), 0, 0, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    }
}
