package plugin.tpnwebview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.ModuleFunction;

import org.love2d.android.GameActivity;

import plugin.tpnlibrarybase.LuaCallback;

@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction {

    /**
     * Covers the web view until a page finishes loading; it is removed in onPageFinished or when
     * the view is removed.
     */
    private ImageButton loadingImage = null;
    /**
     * Null before the newWebView task runs and after removal; the load and bounding-box tasks do
     * nothing while it is null.
     */
    private WebView webView = null;
    /**
     * These callbacks are read by MyWebViewClient and replaced by each newWebView call; only the
     * intent callback is cleared on removal.
     */
    private LuaCallback intentHandlerCallback = null;
    private LuaCallback errorCallback = null;
    private LuaCallback downloadStartedCallback = null;
    private LuaCallback downloadFinishedCallback = null;

    @Override
    public int invoke(LuaState L) { return L.pushModuleTable(new ModuleFunction[]{

            new ModuleFunction("newWebView", new JavaFunction(){
                @Override
                public int invoke(LuaState L) {
                    return newWebView(L);
                }}),

            new ModuleFunction("webViewLoadRequest", new JavaFunction(){
                @Override
                public int invoke(LuaState L) {
                    return webViewLoadRequest(L);
                }}),

            new ModuleFunction("webViewRemoveSelf", new JavaFunction(){
                @Override
                public int invoke(LuaState L) {
                    return webViewRemoveSelf(L);
                }}),

            new ModuleFunction("webViewSetBoundingBox", new JavaFunction(){
                @Override
                public int invoke(LuaState L) {
                    return webViewSetBoundingBox(L);
                }}),

    });}

    private int newWebView(LuaState L) {
        //Initialization parameters
        final float x = (float) L.checkNumber(1);
        final float y = (float) L.checkNumber(2);
        final int width = L.checkInteger(3);
        final int height = L.checkInteger(4);
        // Lua passes x, y, width and height first, then the intent, error, download-started and
        // download-finished callbacks in positions 5 to 8.
        intentHandlerCallback = LuaCallback.fromLua(L, 5);
        errorCallback = LuaCallback.fromLua(L, 6);
        downloadStartedCallback = LuaCallback.fromLua(L, 7);
        downloadFinishedCallback = LuaCallback.fromLua(L, 8);

        // Views must be created and changed on the UI thread, so the work is posted there and
        // captures the final locals above.
        final GameActivity currentActivity = TPNEnvironment.getActivity();
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final RelativeLayout.LayoutParams params;
                webView = new WebView(currentActivity);

                // Both sizes negative means fill the parent and x and y are ignored, e.g.
                // newWebView(0, 0, -1, -1, ...) gives a full-screen view; a single negative size
                // is passed as is, where -1 and -2 are the MATCH_PARENT and WRAP_CONTENT values.
                if(width < 0 && height < 0) {
                    params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                } else {
                    params = new RelativeLayout.LayoutParams(width, height);
                    webView.setX(x);
                    webView.setY(y);
                }

                webView.setLayoutParams(params);

                // JavaScript is enabled before any page is loaded.
                webView.getSettings().setJavaScriptEnabled(true);
                currentActivity.getContentView().addView(webView);

                // loading image
                loadingImage = new ImageButton(currentActivity);
                Bitmap originalLoadingImage = BitmapFactory.decodeResource(currentActivity.getResources(), R.drawable.loading4);

                int imageWidth = originalLoadingImage.getWidth();
                int imageHeight = originalLoadingImage.getHeight();

                // resize loading image to fit the web view size; without a positive size it is left as is
                if (width > 0 && height > 0) {
                    // Taking the smaller ratio keeps the aspect ratio and fits both sides, e.g. a
                    // 200x100 image in a 300x300 view scales by min(1.5, 3) = 1.5 to 300x150, so
                    // it can also be enlarged.
                    float scaleFactor = Math.min( (float) width / imageWidth, (float) height / imageHeight );
                    int newWidth = (int) (imageWidth * scaleFactor);
                    int newHeight = (int) (imageHeight * scaleFactor);

                    originalLoadingImage = Bitmap.createScaledBitmap( originalLoadingImage, newWidth, newHeight, false );
                }

                loadingImage.setImageBitmap(originalLoadingImage);
                loadingImage.setBackgroundColor(Color.BLACK);
                // Shares the web view's layout parameters, so both views get the same size.
                loadingImage.setLayoutParams( params );
                // CENTER_INSIDE keeps the bitmap within the button, and the black background fills
                // the rest.
                loadingImage.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
                // Added after the web view, so it is drawn over it until it is removed.
                currentActivity.getContentView().addView(loadingImage);

                webView.setWebChromeClient( new android.webkit.WebChromeClient() );

                webView.setWebViewClient(new MyWebViewClient());

                // always load pages from the network, never from the cache
                webView.getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );
            }
        });

        return 1;
    }

    private int webViewLoadRequest(LuaState L) {
        final String url = L.checkString(1);

        final GameActivity currentActivity = TPNEnvironment.getActivity();
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After the view was removed there is nothing to load into.
                if (webView != null) {
                    // A hardware layer is set again before each load.
                    webView.setLayerType( View.LAYER_TYPE_HARDWARE, null );
                    webView.loadUrl(url);
                }
            }
        });

        return 1;
    }

    private int webViewRemoveSelf(LuaState L) {
        // Removal is only posted, so the view may still be on screen when this returns to Lua.
        dispatchWebViewDestroy();
        return 1;
    }

    private void dispatchWebViewDestroy() {
        final GameActivity currentActivity = TPNEnvironment.getActivity();
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check makes a second removal do nothing; removing a loading image that
                // onPageFinished already took out has no effect.
                if (webView != null) {
                    currentActivity.getContentView().removeView(webView);
                    currentActivity.getContentView().removeView(loadingImage);
                    webView.destroy();
                    webView = null;
                    // Clearing the intent callback stops shouldOverrideUrlLoading from forwarding
                    // links.
                    intentHandlerCallback = null;
                }
            }
        });
    }

    private int webViewSetBoundingBox(LuaState L) {
        final float x = (float) L.checkNumber(1);
        final float y = (float) L.checkNumber(2);
        final int width = L.checkInteger(3);
        final int height = L.checkInteger(4);

        final GameActivity currentActivity = TPNEnvironment.getActivity();
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After the view was removed there is nothing to move.
                if (webView != null) {
                    // Unlike newWebView, negative sizes get no special case here; the loading
                    // bitmap is not rescaled, and CENTER_INSIDE keeps it within the new bounds.
                    webView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
                    webView.setX(x);
                    webView.setY(y);

                    loadingImage.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
                    loadingImage.setX(x);
                    loadingImage.setY(y);
                }
            }
        });

        return 1;
    }

    /**
     * Bridges WebView events to the Lua callbacks that newWebView stored in the outer fields.
     */
    private class MyWebViewClient extends WebViewClient {
        public MyWebViewClient() {
            super();
        }

        private int webViewSetBoundingBox(LuaState L) {
            final float x = (float) L.checkNumber(1);
            final float y = (float) L.checkNumber(2);
            final int width = L.checkInteger(3);
            final int height = L.checkInteger(4);

            final GameActivity currentActivity = TPNEnvironment.getActivity();
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
                    webView.setX(x);
                    webView.setY(y);

                    loadingImage.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
                    loadingImage.setX(x);
                    loadingImage.setY(y);
                }
            });

            return 1;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Sends the URL of each page as it starts loading to the download-started callback.
            downloadStartedCallback.invokeWithLove(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The Lua callback runs before the loading image is removed; this method runs on the
            // UI thread, so the view can be removed directly.
            downloadFinishedCallback.invokeWithLove(url);
            super.onPageFinished(view, url);
            //Remove loadingImage
            GameActivity currentActivity = TPNEnvironment.getActivity();
            currentActivity.getContentView().removeView(loadingImage);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // Passes the HTTP status and reason phrase, e.g. 404 and "Not Found".
            errorCallback.invokeWithLove(errorResponse.getStatusCode(), errorResponse.getReasonPhrase());
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Passes the WebView error code and its description as text.
            errorCallback.invokeWithLove(error.getErrorCode(), error.getDescription().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean shouldOverride = url != null && url.startsWith("intent://");

            // With no intent callback, for example after removal, the link falls through and the
            // WebView handles it like any other URL.
            if (shouldOverride && intentHandlerCallback != null) {
                intentHandlerCallback.invokeWithLove(url);
                return true;
            }

            return false;
        }
    }
}
