/*
 * Hosts a system WebView inside the player view and relays its events to one listener. The
 * constructor enables JavaScript, DOM storage and media playback without a user gesture, registers
 * a Bridge under the name the page calls and installs a Client. Bridge calls are posted to the
 * main thread, while Client callbacks call the listener directly on whatever thread the WebView
 * uses. setListener may swap the listener at any time, and a null listener falls back to an
 * adapter that ignores everything. destroy stops loading, detaches the WebView from this layout
 * and destroys it.
 */
package com.dorsazo.player.core.web;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * The web player view on the system WebView. The page reaches the player through
 * {@code window.dsPlayer}: {@code onDispatch(type, state)} and {@code startMusic(url)} come to the
 * listener as dispatches of those names, on the main thread.
 */
public class DefaultPlayerView extends WebPlayerView {
    private final WebView webView;
    /**
     * JavascriptInterface methods are called on a WebView background thread, so Bridge posts its
     * dispatches through this main-looper handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Never null: it starts as a do-nothing adapter and setListener replaces null with another, so
     * the callbacks call it without checking.
     */
    private WebViewListener listener = new WebViewListenerAdapter();

    public DefaultPlayerView(Context context) {
        super(context);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.addJavascriptInterface(new Bridge(), "dsPlayer");
        webView.setWebViewClient(new Client());
        addView(webView);
    }

    private class Bridge {
        @JavascriptInterface
        public void onDispatch(String type, String state) {
            // The listener receives the dispatch name first, then the page's arguments in order,
            // here type and then state.
            main.post(() -> listener.onDispatch(DefaultPlayerView.this, "onDispatch", type, state));
        }

        @JavascriptInterface
        public void startMusic(String url) {
            main.post(() -> listener.onDispatch(DefaultPlayerView.this, "startMusic", url));
        }
    }

    private class Client extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            listener.onPageLoaded(DefaultPlayerView.this);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures are reported, so a failing image or script doesn't count as
            // a failed page load.
            if (!request.isForMainFrame()) return;
            listener.onError(DefaultPlayerView.this, error.getErrorCode(),
                    new LoadError(request.getUrl().toString(), error.getErrorCode(),
                            String.valueOf(error.getDescription())));
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Runs on a WebView worker thread rather than the main thread; a null answer from the
            // listener lets the request load normally.
            return listener.shouldInterceptRequest(DefaultPlayerView.this, request.getUrl().toString(),
                    request.getMethod(), request.getRequestHeaders());
        }
    }

    @Override
    public void setListener(WebViewListener listener) {
        this.listener = listener != null ? listener : new WebViewListenerAdapter();
    }

    @Override
    public void setSize(int width, int height) {
        webView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
    }

    @Override
    public void setViewOptions(ViewOptions options) {
        WebSettings settings = webView.getSettings();
        // With networkAllowed false every network load is blocked; otherwise cachedOnline true
        // uses normal HTTP caching, and false uses any cached copy, even an expired one, before
        // the network.
        settings.setBlockNetworkLoads(!options.networkAllowed);
        settings.setCacheMode(options.cachedOnline ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }

    @Override
    public void start() {
        webView.onResume();
    }

    @Override
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public void evaluateJs(String js) {
        webView.evaluateJavascript(js, null);
    }

    @Override
    public void destroy() {
        // The WebView is stopped and taken out of this layout before it is destroyed, and the
        // field is final, so this view can't load a page again afterwards.
        webView.stopLoading();
        removeView(webView);
        webView.destroy();
    }
}
