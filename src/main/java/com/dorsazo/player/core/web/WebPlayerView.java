package com.dorsazo.player.core.web;

import android.content.Context;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * The view a web section plays in; CompatibleManager.createPlayerView picks the implementation.
 * Its listener hears page loads, load errors, the page's dispatches to the player and each request
 * the page makes (which it may answer itself).
 */
public abstract class WebPlayerView extends FrameLayout {
    public interface WebViewListener {
        void onPageLoaded(WebPlayerView view);

        void onError(WebPlayerView view, int type, LoadError error);

        void onDispatch(WebPlayerView view, String name, Object... params);

        /** The answer to the request, or null to let it go to the network. */
        WebResourceResponse shouldInterceptRequest(WebPlayerView view, String url, String method,
                Map<String, String> headers);
    }

    public static class WebViewListenerAdapter implements WebViewListener {
        @Override
        public void onPageLoaded(WebPlayerView view) {
        }

        @Override
        public void onError(WebPlayerView view, int type, LoadError error) {
        }

        @Override
        public void onDispatch(WebPlayerView view, String name, Object... params) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebPlayerView view, String url, String method,
                Map<String, String> headers) {
            return null;
        }
    }

    /** A failed load: the URL and the web engine's error code and text. */
    public static class LoadError {
        public final String url;
        public final int code;
        public final String description;

        public LoadError(String url, int code, String description) {
            this.url = url;
            this.code = code;
            this.description = description;
        }

        @Override
        public String toString() {
            return "{url:" + url + ", code:" + code + ", desc:" + description + "}";
        }
    }

    /**
     * How the page may load: cachedOnline when a cached page may still fetch what the cache lacks,
     * networkAllowed when the page may use the network at all.
     */
    public static class ViewOptions {
        public final boolean cachedOnline;
        public final boolean networkAllowed;

        public ViewOptions(boolean cachedOnline, boolean networkAllowed) {
            this.cachedOnline = cachedOnline;
            this.networkAllowed = networkAllowed;
        }
    }

    /** Answers a request the player won't serve with a 404 page naming the reason. */
    public static class ErrorPages {
        public static WebResourceResponse errorResponse(String url, String reason) {
            byte[] body = ("<html><body>" + reason + ": " + url + "</body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            return new WebResourceResponse("text/html", "utf-8", 404, "Not Found",
                    Collections.<String, String>emptyMap(), new ByteArrayInputStream(body));
        }
    }

    public WebPlayerView(Context context) {
        super(context);
    }

    public View getView() {
        return this;
    }

    public abstract void setListener(WebViewListener listener);

    /** Lays the page out at this size (the template's), whatever the view's own size. */
    public abstract void setSize(int width, int height);

    public abstract void setViewOptions(ViewOptions options);

    public abstract void start();

    public abstract void loadUrl(String url);

    public abstract void evaluateJs(String js);

    public abstract void destroy();
}
