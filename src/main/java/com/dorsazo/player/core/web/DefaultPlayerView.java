package com.dorsazo.player.core.web;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web player view on the system WebView.
 */
public class DefaultPlayerView extends WebPlayerView {
    public DefaultPlayerView(Context context) {
        super(context);
        addView(new WebView(context));
    }
}
